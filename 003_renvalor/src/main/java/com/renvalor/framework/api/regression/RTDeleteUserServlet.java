/*
 * Removes the regression-test accounts listed by RTUtil.getTestEmailIds, together with their rows
 * in many other tables, and reports which accounts were removed. analyze looks up each email
 * through UserDAO and skips unknown ones. For each user it finds, it calls the private static
 * delete helpers in a fixed order with the user's id, and removes the user row itself last, by
 * email. Each helper opens its own connection from JDBCConnector and runs one parameterized
 * DELETE. On any error a helper logs and throws IllegalStateException, which analyze catches and
 * turns into the failure response.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.RTUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Only analyze is overridden here; every helper method is private static and is called only from
 * analyze's loop.
 */
public class RTDeleteUserServlet extends RTBaseAPIServlet {
    private static final Logger s_logger = LogManager.getLogger(RTDeleteUserServlet.class);

    /**
     * Appended straight after the comma-separated list of removed emails, which is why it starts
     * with a space.
     */
    public static final String SUCCESS_MSG = " has been deleted successfully.";
    /**
     * Used as both messages of the response whenever a lookup or any deletion step throws.
     */
    public static final String FAILED_MSG = "Failed to detele user.";
    /**
     * Used when no listed email matched a user, which also covers an empty list.
     */
    public static final String DOESNOT_EXIST = "Sorry! User doesn't exist.";


    /**
     * The accounts to remove come from RTUtil.getTestEmailIds, not from the request arguments. The
     * result is a success response naming each removed email, or an error response when nothing
     * matched or a step failed.
     */
    @Override
    protected Object analyze(String filePath, String fileName, List<String> content, HttpServletRequest request,
            AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
        BaseJSONResponse baseResponse = new BaseJSONResponse();
        try {

            // A null list would throw as soon as the loop starts and end in the FAILED_MSG
            // response.
            List<String> emailsIds = RTUtil.getTestEmailIds();

            // Stays null until the first removal, so the first email is stored without a leading
            // separator.
            String emailIdMsg = null;
            int count = 0;

            // Emails are processed one at a time. An exception at any step stops the remaining
            // emails, and the message and count built so far are dropped in favour of FAILED_MSG.
            for (String emailId : emailsIds) {
                s_logger.info("Test Email Id - " + emailId);
            User user = new UserDAO().selectByEmail(emailId);
                // An unknown email is only logged and does not add to count; on its own it never
                // makes the request fail.
                if (user == null) {
                    s_logger.error(emailId + " doesn't exist in DB.");
                    continue;
                }
            // Dependent tables are cleared by this id in the order below. The user row is removed
            // only after every table keyed by the id has been cleared.
            int userId = user.getUserId();
                // Runs first for each user. Each call uses a separate connection, and this code
                // issues no rollback, so rows deleted by earlier calls are not restored here when
                // a later call throws.
                deleteResetPassword(userId);
            deleteAPIAccessData(userId);
            deleteGCReportData(userId);
            deleteFTReportData(userId);
            deleteTrialData(userId);
            deleteGCThresholdData(userId);
            deleteGCPaymentTrailData(userId);
            deleteStripeEventTrailData(userId);
            deleteStripeSubscriptionStatusTrailData(userId);
            deleteGCBillData(userId);
            deleteUserTouchData(userId);
            deleteYcAnswer(userId);
            deleteYcComment(userId);
            deleteYcQuestion(userId);
            deleteYcReaction(userId);
            deleteYcUserProfile(userId);
            deleteYCReportData(userId);
            // user_org is cleared after every yc_ table and before the three ac_ tables.
            deleteUserORG(userId);
            deleteACCourseTrackerData(userId);
            deleteACPaymentData(userId);
            deleteACUserCourseData(userId);
            // Deletes by email rather than by id, so every user row with this address is removed,
            // not only the one UserDAO returned.
            deleteUserData(user.getEmail());
                // Worked example: with test emails A and B both found, this becomes A after the
                // first pass and A, B after the second.
                emailIdMsg = emailIdMsg == null ? emailId : emailIdMsg + ", " + emailId;
                count++;
            }
            // Zero means the list was empty or every email was missing. For example, a list of two
            // unknown emails returns DOESNOT_EXIST with Boolean.FALSE.
            if (count == 0) {
                return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, DOESNOT_EXIST, DOESNOT_EXIST,
                        acceptType, xmlRootElement, Boolean.FALSE);
            }
            // With one removed email A, msg reads: Congratulations! A has been deleted
            // successfully.
            String msg = "Congratulations! " + emailIdMsg + SUCCESS_MSG;
            // Success and failure go through the same builder; the final Boolean.TRUE here,
            // against Boolean.FALSE in the other branches, marks the outcome.
            return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, msg, msg, acceptType, xmlRootElement, Boolean.TRUE);
    }

        catch(Exception e) {
            // Reached by the IllegalStateException from any helper, and by failures in the email
            // list or the UserDAO lookup. Details are logged before FAILED_MSG is returned.
            s_logger.error("RemoveTestUserServlet:- Failed to delete data from APIAccessDAO, GCReportDAO, TrialDAO, UserDAO " + ExceptionUtil.getDetails(e));
            return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MSG,FAILED_MSG, acceptType, xmlRootElement, Boolean.FALSE);
        }
    }


    /**
     * Every helper below follows one pattern. A SQL string is read only by the method right below
     * it. A fresh connection and statement are closed by try-with-resources even when execution
     * fails. The id is bound to the single placeholder, and any error is logged and rethrown as
     * IllegalStateException. Deleting zero rows is not treated as an error.
     */
    private static String DELETE_YC_REPORT_DATA_BY_USER_ID_SQL = "DELETE FROM yc_report WHERE user_id = ?";
    /**
     * Clears yc_report; analyze calls it after the answer, comment, question, reaction and profile
     * deletes for the same id.
     */
    private static void deleteYCReportData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
                PreparedStatement statement = ctx.prepareStatement(DELETE_YC_REPORT_DATA_BY_USER_ID_SQL);) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete yc_report data");
            throw new IllegalStateException("Sorry, couldn't delete the yc_report data");
        }
    }

    private static String DELETE_AC_COURSE_TRACKER_DATA_BY_USER_ID_SQL = "DELETE FROM ac_course_tracker WHERE user_id = ?";
    /**
     * Clears ac_course_tracker; it is the first of the three ac_ deletes, which run just before
     * the user row is removed.
     */
    private static void deleteACCourseTrackerData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
                PreparedStatement statement = ctx.prepareStatement(DELETE_AC_COURSE_TRACKER_DATA_BY_USER_ID_SQL);) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete ac_course_tracker data");
            throw new IllegalStateException("Sorry, couldn't delete the ac_course_tracker data");
        }
    }

    private static String DELETE_AC_PAYMENT_DATA_BY_USER_ID_SQL = "DELETE FROM ac_payment WHERE user_id = ?";
    /**
     * Clears ac_payment for the id, between the course tracker and user course deletes.
     */
    private static void deleteACPaymentData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
                PreparedStatement statement = ctx.prepareStatement(DELETE_AC_PAYMENT_DATA_BY_USER_ID_SQL);) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete ac_payment data");
            throw new IllegalStateException("Sorry, couldn't delete the ac_payment data");
        }
    }

    private static String DELETE_AC_USER_COURSE_DATA_BY_USER_ID_SQL = "DELETE FROM ac_user_course WHERE user_id = ?";
    /**
     * Clears ac_user_course; it is the last step keyed by id before the user row itself.
     */
    private static void deleteACUserCourseData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
                PreparedStatement statement = ctx.prepareStatement(DELETE_AC_USER_COURSE_DATA_BY_USER_ID_SQL);) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete ac_user_course data");
            throw new IllegalStateException("Sorry, couldn't delete the ac_user_course data");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_YC_USER_PROFILE_SQL = "DELETE FROM yc_user_profile where user_id = ?";
    /**
     * Clears yc_user_profile after the user's answers, comments, questions and reactions have been
     * removed.
     */
    private static void deleteYcUserProfile(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_USER_PROFILE_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete records: from yc user profile "+ ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete yc_user_profile");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_USER_ORG = "DELETE FROM user_org where user_id = ?";
    /**
     * Clears user_org rows for the id, after yc_report and before the ac_ tables.
     */
    private static void deleteUserORG(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_USER_ORG)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete records from yc cloud " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete cloud");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_YC_REACTION_SQL = "DELETE FROM yc_reaction where user_id = ?";
    /**
     * Clears yc_reaction for the id, following the question delete.
     */
    private static void deleteYcReaction(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_REACTION_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete yc_reaction");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_YC_QUESTION_SQL = "DELETE FROM yc_question where user_id = ?";
    /**
     * Clears yc_question for the id, after the answer and comment deletes.
     */
    private static void deleteYcQuestion(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_QUESTION_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete records yc question: "+ ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete yc_question");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_YC_COMMENT_SQL = "DELETE FROM yc_comment where user_id = ?";
    /**
     * Clears yc_comment for the id, after the answer delete.
     */
    private static void deleteYcComment(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_COMMENT_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete records yc delete comment: "+ ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete yc_comment");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_YC_ANSWER_SQL = "DELETE FROM yc_answer where user_id = ?";
    /**
     * Clears yc_answer; it is the first of the yc_ deletes and follows user_touch.
     */
    private static void deleteYcAnswer(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_YC_ANSWER_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete yc answer: "+ ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete yc_answer");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_API_ACCESS_SQL = "DELETE FROM api_access where user_id = ?";
    /**
     * Called second, right after reset_password, so if it throws, only reset_password rows are
     * already gone for this user.
     */
    private static void deleteAPIAccessData(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_API_ACCESS_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- deleting : " +ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete api_access");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM gc_report where user_id = ?";
    /**
     * Clears gc_report for the id; it runs third, before ft_report and trial.
     */
    private static void deleteGCReportData(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete from gc report data " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete gc report data.");
        }
    }

    private static String FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM ft_report where user_id = ?";
    /**
     * Clears ft_report for the id; it runs right after gc_report.
     */
    private static void deleteFTReportData(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(FT_DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete ft report data: "+ ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete ft report data.");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_TRIAL_SQL = "DELETE FROM trial where user_id = ?";
    /**
     * Clears trial rows for the id, before the threshold and payment trail deletes.
     */
    private static void deleteTrialData(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_TRIAL_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete trial data " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete trial");
        }
    }

    private static String DELETE_THRESHOLD_DATA_BY_USER_ID_SQL = "DELETE FROM gc_threshold WHERE user_id = ?";
    /**
     * Clears gc_threshold for the id, between the trial and payment_trail deletes.
     */
    private static void deleteGCThresholdData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
                PreparedStatement statement = ctx.prepareStatement(DELETE_THRESHOLD_DATA_BY_USER_ID_SQL);) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete threshold data by user id");
            throw new IllegalStateException("Sorry, couldn't delete the threshold data by user id");
        }
    }

    private static String DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM payment_trail WHERE user_id = ?";
    /**
     * Clears payment_trail for the id, before the two stripe_ trail tables.
     */
    private static void deleteGCPaymentTrailData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
                PreparedStatement statement = ctx.prepareStatement(DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL);) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete payment trial data");
            throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
        }
    }

    private static String DELETE_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM stripe_events_trail WHERE user_id = ?";
    /**
     * Clears stripe_events_trail for the id, after payment_trail.
     */
    private static void deleteStripeEventTrailData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
                PreparedStatement statement = ctx.prepareStatement(DELETE_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL);) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete stripe_events_trial data");
            throw new IllegalStateException("Sorry, couldn't delete the stripe_events_trial data");
        }
    }

    private static String DELETE_SUBSCRIPTION_STATUS_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM stripe_subscription_status_trail WHERE user_id = ?";
    /**
     * Clears stripe_subscription_status_trail for the id, right before bill.
     */
    private static void deleteStripeSubscriptionStatusTrailData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
                PreparedStatement statement = ctx.prepareStatement(DELETE_SUBSCRIPTION_STATUS_TRIAL_DATA_BY_USER_ID_SQL);) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete stripe_subscription_status_trial data");
            throw new IllegalStateException("Sorry, couldn't delete the stripe_subscription_status_trial data");
        }
    }
    private static String DELETE_BILL_DATA_BY_USER_ID_SQL = "DELETE FROM bill WHERE user_id = ?";
    /**
     * Clears bill for the id, after all three trail tables and before user_touch.
     */
    private static void deleteGCBillData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
                PreparedStatement statement = ctx.prepareStatement(DELETE_BILL_DATA_BY_USER_ID_SQL);) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete payment trial data");
            throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
        }
    }

    private static String DELETE_ALL_BY_EMAIL_ID_SQL = "DELETE FROM user where email = ?";
    /**
     * Called last for each user and the only helper keyed by a string. It binds the value from
     * user.getEmail(), not the test email from the list.
     */
    private static void deleteUserData(String emailId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_EMAIL_ID_SQL)) {
            statement.setString(1, emailId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete records: "+ ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user data");
        }
    }

    private static String DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL = "DELETE FROM user_touch WHERE user_id = ?";
    /**
     * Clears user_touch for the id, between bill and the yc_ tables.
     */
    private static void deleteUserTouchData(int userId) {
        try (Connection ctx = JDBCConnector.getConnection();
                PreparedStatement statement = ctx.prepareStatement(DELETE_USER_TOUCH_DATA_BY_USER_ID_SQL);) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete data from user_touch table:" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the user_touch data");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_RESET_PASSWORD = "DELETE FROM reset_password WHERE user_id = ?";
    /**
     * The first delete run for each user, so its rows are already gone by the time any later step
     * fails.
     */
    private static void deleteResetPassword(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_RESET_PASSWORD)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("RemoveTestUserServlet:- Failed to delete records from reset_password: "+ ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete reset_password");
        }
    }

}
