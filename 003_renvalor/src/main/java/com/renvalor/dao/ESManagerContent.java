/*
 * Builds Elasticsearch JSON requests for Content documents and sends them through
 * AWSElasticSearchConnector, returning the raw response body as a string. Each operation resolves
 * the index with getIndexName, builds a URL path and an org.json body, then calls generateRequest
 * followed by executeRequest. The write operations treat only HTTP 200 or 201 as success. Failures
 * are logged and become null or "" return values rather than exceptions. Index creation and
 * deletion work only when TContext reports a test run.
 */
package com.renvalor.dao;

import com.amazonaws.Request;
import com.amazonaws.http.HttpMethodName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvalor.entity.AWSResponse;
import com.renvalor.entity.Content;
import com.renvalor.framework.connector.AWSElasticSearchConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESManagerContent implements ESManager<Content> {
    public static final Logger s_logger = LogManager.getLogger(ESManagerContent.class);

    /**
     * Base index path. getIndexName adds "-test" to it in test runs, and every document URL starts
     * from the result.
     */
    private static final String CONTENT_INDEX = "/content";
    public static final String TYPE_DOC = "/_doc";
    // APIs
    public static final String SEARCH = "/_search";
    public static final String UPDATE = "/_update";
    public static final String PARAM_PRETTY = "?pretty=1";
    public static final String FILTER_PATH = "filter_path";
    public static final String FILTER = "hits.hits._source";
    public static final String REFRESH_PARAM = "refresh";
    public static final String REFRESH_PARAM_VALUE = "wait_for";
    private static final String ANALYZE = "/_analyze";

    /**
     * Serializes the whole Content with Jackson and posts it to the _doc endpoint, which lets
     * Elasticsearch assign the id. It returns the response body on 200 or 201, and null otherwise
     * or on any exception.
     */
    @Override
    public String insert(Content content) {
        try {
            s_logger.info("ES insert API invoked");
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper.writeValueAsString(content);

            if (!StringUtil.isValid(json)) return null;

            String indexName = getIndexName();
            String url = indexName + TYPE_DOC;
            s_logger.info("ES JSON payload - " + json.toString() + ", name - " + indexName + ", API URL - " + url);

            // refresh=wait_for makes Elasticsearch hold the response until the new document is
            // visible to search, so a search straight after insert can find it.
            Map<String, List<String>> parameters = new HashMap<>();
            List<String> refreshParam = new ArrayList<String>(1);
            refreshParam.add(REFRESH_PARAM_VALUE);
            parameters.put(REFRESH_PARAM, refreshParam);
            s_logger.info("Query param - " + parameters.toString());

            Request request = AWSElasticSearchConnector.generateRequest(url, json.toString().toString(), parameters,
                    HttpMethodName.POST);
            AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
            if (response != null
                    && (response.getHttpResponse().getStatusCode() == 201 || response.getHttpResponse().getStatusCode() == 200)) {
                s_logger.info("Successfully created new document in " + indexName + " index");
                return response.getBody();
            }
        } catch (Exception e) {
            s_logger.error("Failed to insert data in ES - " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Sends an OR query made from every filled field of every Content, as in
     * {"query":{"bool":{"should":[...term clauses...]}}}. The from and size arguments are not
     * placed in the body. An empty list gives null. A null list throws inside the try, and after
     * logging it also ends as null.
     */
    @Override
    public String search(int from, int size, List<Content> contents) {
        JSONObject query = new JSONObject();
        JSONObject bool = new JSONObject();
        JSONObject should = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            s_logger.info("ES search API invoked");
            if (contents.size() == 0) return null;

            // With two Content objects, one holding id "a" and the other title "x", the array
            // becomes [{"term":{"_id":"a"}},{"term":{"title":"x"}}]. A hit needs to match at least
            // one clause.
            createContentSearchQuery(contents, array);
            should.put("should", array);
            bool.put("bool", should);

            query.put("query", bool);

            String indexName = getIndexName();
            String url = indexName + SEARCH;
            s_logger.info("ES search API query - " + query);
            Request request = AWSElasticSearchConnector.generateRequest(url, query.toString(), null, HttpMethodName.POST);
            AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
            s_logger.info("ES search API response - " + response);
            // A null connector response gives "" while an exception gives null, so callers can
            // tell the two apart.
            return response != null ? response.getBody() : "";
        } catch (Exception e) {
            s_logger.error("Failed to search data from ES using search API - " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Builds the same should-of-terms query as search. It also writes from and size into the body,
     * so callers can page through the hits.
     */
    public String searchAll(int from, int size, List<Content> contents) {
        JSONObject query = new JSONObject();
        JSONObject bool = new JSONObject();
        JSONObject should = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            s_logger.info("ES search API invoked");
            if (contents.size() == 0) return null;

            createContentSearchQuery(contents, array);

            query.put("from", from);
            query.put("size", size);

            should.put("should", array);
            bool.put("bool", should);

            query.put("query", bool);

            String indexName = getIndexName();
            String url = indexName + SEARCH;
            s_logger.info("ES search API query - " + query);
            Request request = AWSElasticSearchConnector.generateRequest(url, query.toString(), null, HttpMethodName.POST);
            AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
            s_logger.info("ES search API response - " + response);
            return response != null ? response.getBody() : "";
        } catch (Exception e) {
            s_logger.error("Failed to search data from ES using search API - " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Runs a multi_match over tag, or over tag, title and description, depending on isTagSearch.
     * The body also limits returned fields through _source and asks for highlight fragments. Blank
     * text gives null; a null response or an exception gives "".
     */
    @Override
    public String fuzzySearch(int from, int size, String searchText, boolean isTagSearch) {
        JSONObject mainQ = new JSONObject();
        JSONObject query = new JSONObject();
        JSONArray source = new JSONArray();
        JSONObject highlight = new JSONObject();

        try {
            if (!StringUtil.isValid(searchText)) return null;

            // Search Query
            createContentFuzzySearchQuery(searchText, query, isTagSearch);

            buildSourceArray(source);

            // Highlight fields match the searched fields, so a tag-only search asks for tag
            // highlights only.
            buildHighlight(highlight, isTagSearch);

            mainQ.put("from", from);
            mainQ.put("size", size);
            mainQ.put("query", query);
            mainQ.put("_source", source);
            mainQ.put("highlight", highlight);

            String indexName = getIndexName();
            String url = indexName + SEARCH;

            Request request = AWSElasticSearchConnector.generateRequest(url, mainQ.toString(), null,
                    HttpMethodName.POST);
            AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
            return response != null ? response.getBody() : "";
        } catch (Exception e) {
            s_logger.error("Failed to search text using fuzzy search - " + ExceptionUtil.getBriefDetails(e));
        }
        return "";
    }

    /**
     * Calls the _analyze API on the content index so that custom_stop_words_filter is looked up in
     * that index's analysis settings. The response lists the tokens left after stop words are
     * removed. Blank text gives null; failures give "".
     */
    public String removeStopWords(String searchText) {
        JSONObject query = new JSONObject();
        try {
            if (!StringUtil.isValid(searchText)) return null;

            buildStopWordQuery(searchText, query);

            String indexName = getIndexName();
            String url = indexName + ANALYZE;

            Request request = AWSElasticSearchConnector.generateRequest(url, query.toString(), null,
                    HttpMethodName.POST);
            AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
            return response != null ? response.getBody() : "";
        } catch (Exception e) {
            s_logger.error("Failed to remove stop words - " + ExceptionUtil.getBriefDetails(e));
        }
        return "";
    }

    private void buildStopWordQuery(String searchText, JSONObject query) {
        JSONArray filters = new JSONArray();
        filters.put(0, "custom_stop_words_filter");

        query.put("tokenizer", "standard");
        query.put("filter", filters);
        query.put("text", searchText);

    }

    /**
     * Uses the same multi_match as fuzzySearch. size 0 returns no hits, only the totals.
     * track_total_hits true asks Elasticsearch for an exact total instead of a capped lower bound.
     */
    public String getFuzzySearchCount(String searchText, boolean isTagSearch) {
        JSONObject mainQ = new JSONObject();
        JSONObject query = new JSONObject();

        try {
            if (!StringUtil.isValid(searchText)) return null;

            // Search Query
            createContentFuzzySearchQuery(searchText, query, isTagSearch);

            mainQ.put("from", 0);
            mainQ.put("size", 0);
            mainQ.put("query", query);
            mainQ.put("track_total_hits", true);

            String indexName = getIndexName();
            String url = indexName + SEARCH;

            Request request = AWSElasticSearchConnector.generateRequest(url, mainQ.toString(), null,
                    HttpMethodName.POST);
            AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
            return response != null ? response.getBody() : "";
        } catch (Exception e) {
            s_logger.error("Failed to get the total count of fuzzy search result - " + ExceptionUtil.getBriefDetails(e));
        }
        return "";

    }

    /**
     * Sends a partial update containing only the non-blank title, description and tag. Fields left
     * blank keep their stored values. For id "42" with only a title, it posts
     * {"doc":{"title":...}} to /content/_update/42.
     */
    @Override
    public String update(Content content) {
        try {
            s_logger.info("ES update API invoked");
            JSONObject query = new JSONObject();
            JSONObject doc = new JSONObject();

            if (content == null) {
                s_logger.info("ESManagerContent#update :: Content object is invalid");
                return null;
            }

            if (!StringUtil.isValid(content.getId())) {
                s_logger.info("ESManagerContent#update :: document id is invalid");
                return null;
            }

            if (StringUtil.isValid(content.getTitle())) doc.put("title", content.getTitle());
            if (StringUtil.isValid(content.getDescription())) doc.put("description", content.getDescription());
            if (StringUtil.isValid(content.getTag())) doc.put("tag", content.getTag());

            // If no field was filled, the request is not sent, because an empty doc would change
            // nothing.
            if (doc.length() == 0) {
                s_logger.info("ESManagerContent#update :: payload is empty");
                return null;
            }
            query.put("doc", doc);

            String indexName = getIndexName();
            String url = indexName + UPDATE + "/" + content.getId();
            Request request = AWSElasticSearchConnector.generateRequest(url, query.toString(), null,
                    HttpMethodName.POST);
            AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
            if (response != null
                    && (response.getHttpResponse().getStatusCode() == 201 || response.getHttpResponse().getStatusCode() == 200)) {
                s_logger.info("Successfully updated document with id " + content.getId() + " in " + indexName + " index");
                return response.getBody();
            }
        } catch (Exception e) {
            s_logger.error("Failed to update the document using ES API - " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Issues DELETE on /<index>/_doc/<id> with no body. A blank id returns null before any request
     * is made.
     */
    @Override
    public String delete(String id) {
        try {
            s_logger.info("ES delete API invoked to delete document with id - " + id);

            if (!StringUtil.isValid(id)) {
                s_logger.info("ESManagerContent#delete :: document id is invalid");
                return null;
            }

            String indexName = getIndexName();
            String url = indexName + TYPE_DOC + "/" + id;
            Request request = AWSElasticSearchConnector.generateRequest(url, null, null, HttpMethodName.DELETE);
            AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
            if (response != null
                    && (response.getHttpResponse().getStatusCode() == 201 || response.getHttpResponse().getStatusCode() == 200)) {
                s_logger.info("Successfully deleted document with id " + id + " from " + indexName + " index");
                return response.getBody();
            }
        } catch (Exception e) {
            s_logger.error("Failed to update the document using ES API - " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Adds one term clause per filled field of each Content. A term clause matches the stored
     * value exactly, without analysis. type is checked for null instead of with isValid because it
     * is passed as an Object. Exceptions are only logged, so a partly built array can still be
     * sent.
     */
    private void createContentSearchQuery(List<Content> contents, JSONArray array) {
        try {
            for (Content content : contents) {
                if (StringUtil.isValid(content.getId()))
                    buildESSearchMatchStatement("_id", content.getId(), array);
                if (StringUtil.isValid(content.getTitle()))
                    buildESSearchMatchStatement("title", content.getTitle(), array);
                if (StringUtil.isValid(content.getDescription()))
                    buildESSearchMatchStatement("description", content.getDescription(), array);
                if (content.getType() != null)
                    buildESSearchMatchStatement("type", content.getType(), array);
                if (StringUtil.isValid(content.getTag()))
                    buildESSearchMatchStatement("tag", content.getTag(), array);
            }
        } catch (Exception e) {
            s_logger.error("Failed to build the ES search query - " + ExceptionUtil.getDetails(e));
        }
    }

    private void createContentFuzzySearchQuery(String searchText, JSONArray should) {
        String[] fileds = {"title", "description"};

        if (StringUtil.isValid(searchText)) {
            int i = 0;
            for (String field : fileds) {
                should.put(i, buildESFuzzySearchStatement(field, searchText));
                ++i;
            }
        }
    }


    /**
     * fuzziness "0" allows no edit distance, so words must match exactly after analysis; the query
     * text is the raw search text.
     */
    private void createContentFuzzySearchQuery(String searchText, JSONObject query, boolean isTagSearch) {
        JSONObject multiMatch = new JSONObject();

        multiMatch.put("fields", getFields(isTagSearch));
        multiMatch.put("query", searchText);
        multiMatch.put("fuzziness", "0");

        query.put("multi_match", multiMatch);
    }

    /**
     * A tag search looks in tag alone. Any other search looks in tag, title and description.
     */
    private static JSONArray getFields(boolean isTagSearch) {
        JSONArray fileds = new JSONArray();
        if (isTagSearch) {
            fileds.put(0, "tag");
            return fileds;
        }
        fileds.put(0, "tag");
        fileds.put(1, "title");
        fileds.put(2, "description");
        return fileds;
    }

    /**
     * Only these four fields come back in _source. Each hit's _id is hit metadata, so it is still
     * present.
     */
    private void buildSourceArray(JSONArray source) {
        source.put(0, "title");
        source.put(1, "description");
        source.put(2, "type");
        source.put(3, "tag");
    }

    /**
     * Each field maps to an empty object, which asks for highlighting with Elasticsearch defaults.
     */
    private void buildHighlight(JSONObject highlight, boolean isTagSearch) {
        JSONObject fields = new JSONObject();
        JSONObject tag = new JSONObject();
        if (isTagSearch) {
            fields.put("tag", tag);
            highlight.put("fields", fields);
            return;
        }

        JSONObject title = new JSONObject();
        JSONObject description = new JSONObject();
        fields.put("title", title);
        fields.put("description", description);
        fields.put("tag", tag);

        highlight.put("fields", fields);

    }


    /**
     * Appends rather than setting an index, so clauses from several Content objects build up in
     * call order.
     */
    private void buildESSearchMatchStatement(String field, Object value, JSONArray array) {
        JSONObject matchItem = new JSONObject();
        JSONObject matchTerms = new JSONObject();
        matchTerms.put(field, value);
        matchItem.put("term", matchTerms);
        array.put(matchItem);
    }

    private JSONObject buildESFuzzySearchStatement(String field, Object value) {
        JSONObject searchTerm = new JSONObject();
        JSONObject fuzzyBlock = new JSONObject();
        JSONObject fuzzy = new JSONObject();
        fuzzyBlock.put("value", value);
        fuzzyBlock.put("boost", 1.0);
        fuzzyBlock.put("fuzziness", 0);
        fuzzyBlock.put("prefix_length", 0);
        fuzzyBlock.put("max_expansions", 100);
        searchTerm.put(field, fuzzyBlock);
        fuzzy.put("fuzzy", searchTerm);
        return fuzzy;
    }


    /**
     * Returns false outside test runs without contacting Elasticsearch. In a test run it PUTs the
     * payload to the given index path and returns true only on 200 or 201. A blank payload also
     * gives false.
     */
    public boolean createIndex(String index, String payload) {
        try {
            if (!TContext.isTest())
                return Boolean.FALSE;

            if (StringUtil.isValid(payload)) {
                // The index argument is used as the URL path exactly as given, with no base prefix
                // added.
                String url = index;
                Request request = AWSElasticSearchConnector.generateRequest(url, payload, null, HttpMethodName.PUT);
                AWSResponse response = AWSElasticSearchConnector.executeRequest(request);

                if (response != null
                        && (response.getHttpResponse().getStatusCode() == 201 || response.getHttpResponse().getStatusCode() == 200)) {
                    s_logger.info("Successfully created " + index + " index");
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to create AWS ES index - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Only runs in test mode. It first sends HEAD to check that the index exists, and a missing
     * index returns false without any DELETE. Otherwise it deletes the index and reports true on
     * 200 or 201.
     */
    public boolean deleteIndex(String index) {
        try {
            if (!TContext.isTest())
                return Boolean.FALSE;

            if (StringUtil.isValid(index)) {
                String url = index;
                Request indexExistRequest = AWSElasticSearchConnector.generateRequest(url, null, null,
                        HttpMethodName.HEAD);
                AWSResponse indexExistResponse = AWSElasticSearchConnector.executeRequest(indexExistRequest);

                // Delete index if it already exist
                if (indexExistResponse != null && (indexExistResponse.getHttpResponse().getStatusCode() == 201
                        || indexExistResponse.getHttpResponse().getStatusCode() == 200)) {
                    Request request = AWSElasticSearchConnector.generateRequest(url, null, null, HttpMethodName.DELETE);
                    AWSResponse response = AWSElasticSearchConnector.executeRequest(request);

                    if (response != null && (response.getHttpResponse().getStatusCode() == 201
                            || response.getHttpResponse().getStatusCode() == 200)) {
                        s_logger.info("Successfully deleted " + index + " index");
                        return Boolean.TRUE;
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete AWS ES index - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Gives "/content-test" when TContext.isTest() is true and "/content" otherwise. Every
     * document operation builds its URL on this value.
     */
    private static String getIndexName() {
        return  TContext.isTest() ?  CONTENT_INDEX + "-test" : CONTENT_INDEX;
    }
}
