package com.renvalor.dao;

import java.util.List;

/**
 * Index operations on documents of type T. Every operation reports its result as a String.
 */
public interface ESManager<T> {

    /**** This method should be used to insert a single document ****/
    String insert(T t);

    /**** This method should be used to search for multiple document ****/
    String search(int from, int size, List<T> es);

    /**** Fuzzy Search ****/
    String fuzzySearch(int from, int size, String givenQuery, boolean isTagSearch);

    /**** This method should be used to delete a given document ****/
    String delete(String doc_id);

    /**** This method should be used to update a given document ****/
    String update(T t);
}
