/*
 * Collects thread-dump problem descriptions, numbers them and turns them into HTML for a report. A
 * caller builds a ProblemCountDescription, which takes the next value of a shared counter, then
 * passes it to addProblemCount. That method files it in one of four maps, chosen by severity
 * (DANGER or not) and scope (app or device) and keyed by the pattern's effect, and for verbose
 * output returns an inline button. Later, buildHeader and buildIntroduction read only the two app
 * maps to write the page header, while the device maps feed the device summaries and RCA lists.
 * The counter ties each inline button to its entry, and getProblemDescription finds an entry by
 * that number.
 */
package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.Pattern.Effect;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemScope;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a header that lists the main problem patterns found in this threaddump
 * if any. If no problems were found, then the header returned is an empty
 * string.
 * <p>
 * Also builds references to inline details of this header.
 */
public class ProblemPrinter {
    private static final Logger s_logger = LogManager.getLogger(ProblemPrinter.class);

    /**
     * Entries of app scope, keyed by the pattern's effect; each list keeps the order of
     * addProblemCount calls. The problem map holds DANGER entries and the warning map holds every
     * other severity, including NONE. Only these two maps decide whether buildHeader writes
     * anything and which effects buildIntroduction names.
     */
    private Map<Effect, List<ProblemCountDescription>> appProblemCountMap = new HashMap<Effect, List<ProblemCountDescription>>();
    private Map<Effect, List<ProblemCountDescription>> appWarningCountMap = new HashMap<Effect, List<ProblemCountDescription>>();

    /**
     * Same split for device scope; these feed buildDeviceProblemSummary, buildDeviceWarningSummary
     * and the RCA lists, but never the header.
     */
    private Map<Effect, List<ProblemCountDescription>> deviceProblemCountMap = new HashMap<Effect, List<ProblemCountDescription>>();
    private Map<Effect, List<ProblemCountDescription>> deviceWarningCountMap = new HashMap<Effect, List<ProblemCountDescription>>();

    /**
     * Shared numbering for all four maps: incrementAndGet hands out 1, 2, 3 and so on, and a
     * number is taken even by a description that is never added.
     */
    private AtomicInteger problemCounter = new AtomicInteger(0);
    /**
     * When false, addProblemCount still stores entries but returns no inline HTML, and buildHeader
     * writes a subscription prompt instead of the problem list. The constructor always overwrites
     * this initial value.
     */
    private boolean isVerbose = Boolean.TRUE;

    public static final String PREFIX_TEXT = FastThreadHTMLReporter.danger()
            + "<span class=\"badge\" style=\"background-color:#ff0000;\">";
    public static final String CIRCLE = "<i class='fa fa-question-circle' style='color: #FF0000;'></i>";
    public static final String SUFFIX_TEXT = "</span>";
    public static final String NO_PROBLEM = "<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>";
    public static final String NO_DATA = "<img src=\"assets/yc-images/fastthread-no-data.svg\"></img>&nbsp;";

    public static final String PROBLEM_COUNTER = "pc";
    public static final String REF_TOKEN = "REF_TOKEN";
    public static final String WARNING_REF_TOKEN = "WARNING_REF_TOKEN";
    public static final String HEADER_REF_TOKEN = "headerRefToken";
    public static final String WARNING_HEADER_REF_TOKEN = "warningHeaderRefToken";
    public static final String PROBLEM_TEXT = "PROBLEM_TEXT";
    public static final String PROBLEM_TEXT_HEADER = "Look for 'Problem' button in this report & click on it.";
    public static final String WARNING_TEXT_HEADER = "Look for 'Warning' button in this report & click on it.";
    /**
     * The button templates hold two placeholders: REF_TOKEN becomes the description's counter and
     * PROBLEM_TEXT its inline text. The prefix and suffix joined give the same text as
     * BRILLIANCE_BUTTON.
     */
    public static final String BRILLIANCE_BUTTON_PREFIX = "<div id=\"REF_TOKEN\"><p class=\"bg-danger p-10\"><i class=\"fa fa-times-circle fa-2x\" style=\"color:red\" data-target=\"#REF_TOKEN\"></i>";
    public static final String BRILLIANCE_BUTTON_SUFFIX = " PROBLEM_TEXT</p></div>";
    public static final String BRILLIANCE_BUTTON = "<div id=\"REF_TOKEN\"><p class=\"bg-danger p-10\"><i class=\"fa fa-times-circle fa-2x\" style=\"color:red\" data-target=\"#REF_TOKEN\"></i> PROBLEM_TEXT</p></div>";
    public static final String BRILLIANCE_BUTTON_HEADER = "<i class=\"fa fa-times-circle fa-2x\" style=\"color:red\" data-target=\"#REF_TOKEN\"></i>";
    public static final String WARNING_ICON = "<i class=\"fa fa-exclamation-triangle\"></i>";

    public static final String WARNING_ICON_YELLOW = "<i class=\"fa fa-exclamation-triangle fa-3x\" style=\"color:yellow\"></i>";
    public static final String WARNING_ICON_RED = "<i class=\"fa fa-times-circle fa-3x\" style=\"color:red\"></i>";

    /**
     * Warning counterpart of the problem templates, with the same REF_TOKEN and PROBLEM_TEXT
     * placeholders filled by addProblemCount; prefix plus suffix equals WARNING_BUTTON.
     */
    public static final String WARNING_BUTTON_PREFIX = "<div id=\"REF_TOKEN\"><p class=\"bg-warning\"><i class=\"fa fa-exclamation-triangle fa-2x\" style=\"color:#EEA236\" data-target=\"#WARNING_REF_TOKEN\"></i>";
    public static final String WARNING_BUTTON_SUFFIX = " PROBLEM_TEXT</p></div>";
    public static final String WARNING_BUTTON = "<div id=\"REF_TOKEN\"><p class=\"bg-warning\"><i class=\"fa fa-exclamation-triangle fa-2x\" style=\"color:#EEA236\" data-target=\"#WARNING_REF_TOKEN\"></i> PROBLEM_TEXT</p></div>";
    public static final String WARNING_BUTTON_HEADER = "<i class=\"fa fa-exclamation-triangle fa-2x\" style=\"color:#EEA236\" data-target=\"#REF_TOKEN\"></i>";

    public static final String ISSUE_WARNING = "issue-warning";
    public static final String ISSUE_ERROR = "issue-error";
    public static final String SMILE_FACE = "<i class=\"fa fa-smile-o fa-4x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
    public static final String FROWN_FACE = "<i class=\"fa fa-frown-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";

    /**
     * Phrases buildIntroduction joins with commas, one each for the CPU, MEMORY and UNRESPONSIVE
     * effects.
     */
    public static final String CPU_PROBLEM = "high CPU consumption";
    public static final String MEMORY_PROBLEM = "memory problems";
    public static final String RESPONSE_TIME_PROBLEM = "application unresponsiveness";
    public static final String HR_TAG = "<hr/>";

    /**
     * The flag set here decides how much HTML addProblemCount and buildHeader produce; setVerbose
     * can change it later, which affects only calls made afterwards.
     */
    public ProblemPrinter(final boolean isVerbose) {
        this.isVerbose = isVerbose;
    }

    /**
     * Builds a query-string fragment for the problem counter: 5 gives "&pc=5" and null gives an
     * empty string, so callers can append the result unconditionally.
     */
    public static String pcParam(Integer problemCount) {
        try {
            return problemCount != null ? "&pc=" + problemCount : "";
        } catch (Exception e) {
            s_logger.error("Failed to compute pcParam: " + ExceptionUtil.getDetails(e));
            return "";
        }

    }

    /**
     * Integer.valueOf throws on null, blank or non-numeric text such as "12a" or " 12"; the value
     * then stays null and the result is empty, while "12" gives "&pc=12".
     */
    public static String pcParam(String problemCountString) {
        Integer value = null;
        try {
            value = Integer.valueOf(problemCountString);
        } catch (Exception e) {
            // ignore
        }

        return pcParam(value);

    }

    /**
     * Finds the stored entry whose counter matches, searching app problems, app warnings, device
     * problems, then device warnings, and returns the first hit. Within a map the effect order
     * follows the HashMap and is unspecified, but counters are unique when every entry comes from
     * this printer's builders. Returns null when nothing matches, or when the search throws, after
     * logging.
     */
    public ProblemCountDescription getProblemDescription(int counter) {
        try {
            Iterator<Effect> iterator = appProblemCountMap.keySet().iterator();

            while (iterator.hasNext()) {
                Effect effect = iterator.next();
                List<ProblemCountDescription> probleCountDescriptions = appProblemCountMap.get(effect);
                for (Iterator iterator2 = probleCountDescriptions.iterator(); iterator2.hasNext();) {
                    ProblemCountDescription problemCountDescription = (ProblemCountDescription) iterator2.next();
                    if (problemCountDescription.getCounter() == counter) {
                        return problemCountDescription;
                    }
                }
            }
            iterator = appWarningCountMap.keySet().iterator();
            while (iterator.hasNext()) {
                Effect effect = iterator.next();
                List<ProblemCountDescription> problemCountDescriptions = appWarningCountMap.get(effect);
                for (Iterator iterator2 = problemCountDescriptions.iterator(); iterator2.hasNext();) {
                    ProblemCountDescription problemCountDescription = (ProblemCountDescription) iterator2.next();
                    if (problemCountDescription.getCounter() == counter) {
                        return problemCountDescription;
                    }
                }
            }

            iterator = deviceProblemCountMap.keySet().iterator();
            while (iterator.hasNext()) {
                Effect effect = iterator.next();
                List<ProblemCountDescription> probleCountDescriptions = deviceProblemCountMap.get(effect);
                for (Iterator iterator2 = probleCountDescriptions.iterator(); iterator2.hasNext();) {
                    ProblemCountDescription problemCountDescription = (ProblemCountDescription) iterator2.next();
                    if (problemCountDescription.getCounter() == counter) {
                        return problemCountDescription;
                    }
                }
            }
            iterator = deviceWarningCountMap.keySet().iterator();
            while (iterator.hasNext()) {
                Effect effect = iterator.next();
                List<ProblemCountDescription> problemCountDescriptions = deviceWarningCountMap.get(effect);
                for (Iterator iterator2 = problemCountDescriptions.iterator(); iterator2.hasNext();) {
                    ProblemCountDescription problemCountDescription = (ProblemCountDescription) iterator2.next();
                    if (problemCountDescription.getCounter() == counter) {
                        return problemCountDescription;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            s_logger.error("Failed to get problemDescription: " + ExceptionUtil.getDetails(e));
            return null;
        }

    }

    /**
     * Every other builder goes through this one, so each description built, whether added or not,
     * takes the next counter; after two earlier builds the next one gets 3.
     */
    public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern) {
        Integer count = problemCounter.incrementAndGet();
        return new ProblemCountDescription(severity, pattern, count);
    }

    /**
     * Build a problem description that only carries header text
     */
    public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern, String headerText) {
        // Inline and detailed text stay null, so addProblemCount stores the entry for the header
        // and summaries but returns an empty string instead of a button.
        return buildProblemCountDescription(severity, pattern, null, headerText, null);
    }

    public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern,
            String inlineText, String headerText, String detailedText) {
        // Same as the header-only form but with inline text; a non-null inline text is what lets
        // addProblemCount return a button.
        ProblemCountDescription pcDescription = buildProblemCountDescription(severity, pattern);
        pcDescription.setDescription(inlineText);
        pcDescription.setHeaderDescription(headerText);
        pcDescription.setDetailedDescription(detailedText);
        return pcDescription;
    }

    public ProblemCountDescription buildNewHeapProblemCountDescription(
            com.elnoza.model.heapproblem.Severity severity, Pattern pattern, String inlineText,
            String headerText, String detailedText) {
        // The heap-problem severity is translated first, so the entry is filed and rendered with
        // this package's Severity; INFO becomes NONE and therefore lands in a warning map, not a
        // problem map.
        Severity sever = getSeverity(severity);
        ProblemCountDescription pcDescription = buildProblemCountDescription(sever, pattern);
        pcDescription.setDescription(inlineText);
        pcDescription.setHeaderDescription(headerText);
        pcDescription.setDetailedDescription(detailedText);
        return pcDescription;
    }

    /**
     * Maps DANGER and WARNING to their namesakes and INFO to NONE; any other constant yields null.
     * A null argument makes the switch throw a NullPointerException.
     */
    private Severity getSeverity(final com.elnoza.model.heapproblem.Severity severity) {
        switch (severity) {
        case DANGER:
            return Severity.DANGER;
        case INFO:
            return Severity.NONE;
        case WARNING:
            return Severity.WARNING;
        default:
            return null;
        }
    }

    /**
     * Build a problem description that can be used both within the report and be
     * returned by API
     */
    public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern,
            String inlineText, String headerText, String detailedText, String apiText, String ycText) {
        // Adds the API description and the extra header description on top of the three texts set
        // by the shorter overloads; the counter is taken the same way.
        ProblemCountDescription pcDescription = buildProblemCountDescription(severity, pattern);
        pcDescription.setDescription(inlineText);
        pcDescription.setHeaderDescription(headerText);
        pcDescription.setDetailedDescription(detailedText);
        pcDescription.setApiDescription(apiText);
        pcDescription.setYCHeaderDescription(ycText);
        return pcDescription;
    }

    public String addProblemCount(ProblemCountDescription pcDescription) {
        // Defaults to APP scope, so the entry counts toward the header.
        return addProblemCount(pcDescription, ProblemScope.APP);
    }

    public String addProblemCount(ProblemCountDescription pcDescription, ProblemScope problemScope) {
        // A null description stores nothing and yields an empty string.
        if (pcDescription == null) {
            return "";
        }

        Pattern pattern = pcDescription.getPattern();
        Map<Effect, List<ProblemCountDescription>> countMap = null;
        // Only DANGER goes to a problem map; WARNING, NONE and any other severity go to the
        // warning map of the chosen scope. Any scope other than DEVICE counts as app.
        if (pcDescription.getSeverity() == Severity.DANGER) {
            countMap = problemScope == ProblemScope.DEVICE ? deviceProblemCountMap : appProblemCountMap;
        } else {
            countMap = problemScope == ProblemScope.DEVICE ? deviceWarningCountMap : appWarningCountMap;
        }
        // The pattern must be non-null; its effect is the key, and the first entry for an effect
        // creates that effect's list.
        List<ProblemCountDescription> problemsCountDescription = countMap.get(pattern.getEffect());

        if (problemsCountDescription == null) {
            problemsCountDescription = new ArrayList<>();
            countMap.put(pattern.getEffect(), problemsCountDescription);
        }
        problemsCountDescription.add(pcDescription);
        // Storing happens before these checks so that non-verbose reports and entries without
        // inline text still show up in the header and summaries.
        if (!isVerbose) {
            return "";
        }
        if (pcDescription.getDescription() == null) {
            return "";
        }
        String brillianceButton = null;
        if (pcDescription.getSeverity() == Severity.DANGER) {
            // replaceAll treats REF_TOKEN as a regex, which here is plain text; for counter 3 the
            // div id becomes 3 and the icon's data-target becomes #3.
            brillianceButton = BRILLIANCE_BUTTON
                    .replaceAll(REF_TOKEN, String.valueOf(pcDescription.getCounter()));
        } else {
            // The warning template holds REF_TOKEN inside WARNING_REF_TOKEN as well, so counter 7
            // gives a div id of 7 and a data-target of #WARNING_7.
            brillianceButton = WARNING_BUTTON
                    .replaceAll(REF_TOKEN, String.valueOf(pcDescription.getCounter()));
        }
        // replace is literal, so any characters in the inline text, including $ or backslashes, go
        // in unchanged.
        brillianceButton = brillianceButton.replace(PROBLEM_TEXT, pcDescription.getDescription());
        return brillianceButton;

    }

    /**
     * The number of descriptions built so far, which is also the highest counter handed out.
     */
    public int getProblemCounter() {
        return problemCounter.get();
    }

    public String buildHeader(MultiDumpAnalysisResult multiDumpAnalysisResult) {
        // Header with no single-dump result; the multi-dump result must then be non-null or the
        // header is empty.
        return buildHeader(multiDumpAnalysisResult, null);
    }

    public String buildHeader(MultiDumpAnalysisResult multiDumpAnalysisResult, AnalysisResult result) {
        try {
            StringBuilder builder = new StringBuilder();
            if (multiDumpAnalysisResult == null && result == null) {
                return builder.toString();
            }

            // Only the app maps count: with no app problems and no app warnings every branch below
            // returns an empty header, whatever the device maps hold or what the ThreadUtil checks
            // decide.
            if (appProblemCountMap.size() == 0 && appWarningCountMap.size() == 0) {
                // error in the comparative or child reports
                if (multiDumpAnalysisResult != null && multiDumpAnalysisResult
                        .isErrorInComparativeAndChildReports() != null
                        && multiDumpAnalysisResult.isErrorInComparativeAndChildReports() == Boolean.TRUE) {
                    return builder.toString();
                }
                // forced dump
                if (ThreadUtil.isForcedDump(multiDumpAnalysisResult, result)) {
                    return builder.toString();
                }
                // result that may not be correct
                if (!ThreadUtil.isResultCorrect(multiDumpAnalysisResult, result)) {
                    return builder.toString();
                }
                return builder.toString();
            }
            builder.append(HR_TAG + "<br/>");

            // "may" is used only when every app entry is a warning; any app problem keeps "can".
            String adjective = "can";
            if (appProblemCountMap.size() == 0 && appWarningCountMap.size() > 0) {
                adjective = "may";
            }

            // Non-verbose output shows only the introduction with the effects and a prompt to
            // subscribe, never the individual problems.
            if (!isVerbose) {
                builder.append("<div class=\"row ft-bg ft-color-white ft-pa-30\">")
                        .append("<div class=\"col-md-12\" style=\"margin-bottom:15px\">")
                        .append("<h3 class=\"font-26 g-color-white\">Problems Detected</h3>")
                        .append("</div>")
                        .append("<div class=\"col-lg-1 col-md-2 col-sm-2\">")
                        .append("<strong> " + FROWN_FACE + "</strong>")
                        .append("</div>")
                        .append("<div class=\"col-lg-9 col-md-7 col-sm-7 align-self-center\">")
                        .append("<p class=\"mt-4\">" + buildIntroduction(adjective))
                        .append(". To see the identified problems and recommended solutions, please <a class=\"hyperlink-color\" target=\"_blank\" href=\"ft-subscription.jsp\">" +
                                "<u>subscribe to our plan</u></a>."
                                + "</p>")
                        .append("</div>")
                        .append("<div class=\"col-lg-2 col-md-3 col-sm-3 align-self-center text-md-right\">")
                        .append("<a class=\"unify-btn btn-mid u-btn-outline-white ft-brd-2 rounded-0\" target=\"_blank\" href=\"ft-subscription.jsp\">")
                        .append("Select Plan")
                        .append("</a>")
                        .append("</div>")
                        .append("</div>");
                return builder.toString();
            }
            builder.append(buildIntroduction(adjective) + ". Below are the problems detected by our ML algorithms: ")
                    .append("<br/><br/>");

            // build the heading in the list
            StringBuilder problemContent = buildAppProblemSummary();
            // buildAppProblemSummary returns null for an empty map, so an empty problem list is
            // skipped; problems come before warnings, each in its own ordered list.
            if (problemContent != null) {
                builder.append("<ol>").append(problemContent).append("</ol>");
            }
            StringBuilder warningContent = buildAppWarningSummary();
            if (warningContent != null) {
                builder.append("<ol>").append(warningContent).append("</ol>");
            }

            return builder.toString();
        } catch (Exception e) {
            // Any failure is logged and yields an empty header, the same as having nothing to
            // report.
            s_logger.error("Failed to buildHeader: " + ExceptionUtil.getDetails(e));
            return new String();
        }
    }

    /**
     * The four summary methods differ only in which map they read and in the severity that picks
     * the list item's CSS class.
     */
    public StringBuilder buildAppProblemSummary() {
        return buildSummary(appProblemCountMap, Severity.DANGER);
    }

    public StringBuilder buildAppWarningSummary() {
        return buildSummary(appWarningCountMap, Severity.WARNING);
    }

    public StringBuilder buildDeviceProblemSummary() {
        return buildSummary(deviceProblemCountMap, Severity.DANGER);
    }

    public StringBuilder buildDeviceWarningSummary() {
        return buildSummary(deviceWarningCountMap, Severity.WARNING);
    }

    /**
     * The RCA lists read only the device maps and give plain header texts without HTML.
     */
    public List<String> buildRCAProblemSummary() {
        return buildRCASummary(deviceProblemCountMap, Severity.DANGER);
    }

    public List<String> buildRCAWarningSummary() {
        return buildRCASummary(deviceWarningCountMap, Severity.WARNING);
    }

    private StringBuilder buildSummary(
            Map<Effect, List<ProblemCountDescription>> problemCountMap,
            Severity severity) {

        // Returns null, not an empty builder, for a missing or empty map; callers such as
        // buildHeader test for null.
        if (problemCountMap == null || problemCountMap.size() == 0) {
            return null;
        }

        StringBuilder summary = new StringBuilder();
        Iterator<Effect> iterator = problemCountMap.keySet().iterator();
        // Effects come in HashMap order, which is unspecified, while entries of one effect keep
        // the order they were added.
        while (iterator.hasNext()) {
            Effect effect = iterator.next();
            List<ProblemCountDescription> probleCountDescriptions = problemCountMap.get(effect);
            for (ProblemCountDescription problemCountDescription : probleCountDescriptions) {
                // The severity argument, not each entry's own severity, chooses issue-error or
                // issue-warning; a null header text is printed as the word null.
                summary.append("<li class=\"item " + ((severity == Severity.DANGER) ? ISSUE_ERROR : ISSUE_WARNING) + "\"> ")
                        .append("<p>" + problemCountDescription.getHeaderDescription() + "</p>")
                        .append("</li>");
            }
        }
        return summary;
    }

    private List<String> buildRCASummary(
            Map<Effect, List<ProblemCountDescription>> problemCountMap,
            Severity severity) {
        // Null for a missing or empty map, otherwise one string per entry in the same order
        // buildSummary uses.
        if (problemCountMap == null || problemCountMap.size() == 0) {
            return null;
        }
        List<String> summary = new ArrayList<>();
        Iterator<Effect> iterator = problemCountMap.keySet().iterator();
        while (iterator.hasNext()) {
            Effect effect = iterator.next();
            List<ProblemCountDescription> probleCountDescriptions = problemCountMap.get(effect);
            for (ProblemCountDescription problemCountDescription : probleCountDescriptions) {
                summary.add(problemCountDescription.getHeaderDescription());
            }
        }
        return summary;
    }

    public static StringBuilder toString(List<ProblemCountDescription> problemCounList) {
        // Renders a flat list, one line per entry, each starting with a line break and the danger
        // marker; every entry must have a non-null inline text, since contains is called on it.
        StringBuilder builder = new StringBuilder();
        for (ProblemCountDescription problemCountDescription : problemCounList) {
            builder.append("<br/>" + FastThreadHTMLReporter.danger() + " - ");
            String description = "";
            // An inline text with an <A> marker gets its anchor opened at the entry's counter, so
            // counter 4 makes it <a href='#4'> and the text must close the tag itself. Without the
            // marker, a 'click here' link to the same anchor is appended.
            if (problemCountDescription.getDescription().contains("<A>")) {
                description = problemCountDescription.getDescription().replace("<A>",
                        "<a href='#" + problemCountDescription.getCounter() + "'>");
            } else {
                description = problemCountDescription.getDescription()
                        + ". To see the problem <a href='#" + problemCountDescription.getCounter() + "'><u>click here</u></a>";
            }
            builder.append(description);
        }
        return builder;
    }

    public void setVerbose(boolean isVerbose) {
        // Changes only future output; buttons already returned and entries already stored are not
        // touched.
        this.isVerbose = isVerbose;
    }

    public StringBuilder buildIntroduction(String adjective) {
        // The adjective goes between 'which' and 'cause', and the effects follow in bold. A
        // TreeSet merges the effects of both app maps, so an effect with both problems and
        // warnings is named once, in the enum's natural order; with CPU and MEMORY present the
        // bold part reads 'high CPU consumption, memory problems' if CPU is declared first.
        StringBuilder builder = new StringBuilder();
        builder.append(" Our <b>machine learning (ML)</b> algorithms have detected problems in your application which "
                + adjective + " cause ");
        builder.append("<b>");
        Set<Effect> effects = new TreeSet<Effect>();
        effects.addAll(appProblemCountMap.keySet());
        effects.addAll(appWarningCountMap.keySet());
        boolean insertComma = Boolean.FALSE;
        for (Iterator<Effect> iterator = effects.iterator(); iterator.hasNext();) {
            Effect effect = iterator.next();
            if (effect == null) {
                continue;
            }
            // A comma goes before every effect but the first.
            if (insertComma) {
                builder.append(", ");
            } else {
                insertComma = Boolean.TRUE;
            }
            switch (effect) {
            case CPU:
                builder.append(ProblemPrinter.CPU_PROBLEM);
                break;
            case MEMORY:
                builder.append(ProblemPrinter.MEMORY_PROBLEM);
                break;
            case UNRESPONSIVE:
                builder.append(ProblemPrinter.RESPONSE_TIME_PROBLEM);
                break;
            default:
                break;
            }
        }
        builder.append("</b>");
        return builder;
    }

    /**
     * @return the problemCountMap
     */
    public Map<Effect, List<ProblemCountDescription>> getProblemCountMap() {
        // Returns the live app problem map, not a copy, so changes a caller makes show in later
        // headers and lookups.
        return appProblemCountMap;
    }

    /**
     * @param problemCountMap the problemCountMap to set
     */
    public void setProblemCountMap(Map<Effect, List<ProblemCountDescription>> problemCountMap) {
        // Replaces the app problem map outright; the header, introduction and
        // getProblemDescription read the new map from then on, while the counter keeps its value.
        this.appProblemCountMap = problemCountMap;
    }

    /**
     * @return the warningCountMap
     */
    public Map<Effect, List<ProblemCountDescription>> getWarningCountMap() {
        // Live app warning map, as for the getter above.
        return appWarningCountMap;
    }

    /**
     * @return the deviceProblemCountMap
     */
    public Map<Effect, List<ProblemCountDescription>> getDeviceProblemCountMap() {
        // Live device map; changes made through it show in the device and RCA summaries.
        return deviceProblemCountMap;
    }

    /**
     * @return the deviceWarningCountMap
     */
    public Map<Effect, List<ProblemCountDescription>> getDeviceWarningCountMap() {
        // Live device warning map, read by the device warning and RCA warning summaries.
        return deviceWarningCountMap;
    }

}
