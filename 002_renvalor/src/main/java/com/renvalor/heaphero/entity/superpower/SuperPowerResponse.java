/*
 * Gathers a heap report's sections as separate fields that callers fill through the setters and
 * read through the getters. Nothing is set on construction, so each section stays null and status
 * stays false until assigned. Each section is its own PaginationResponse, so each carries its own
 * page of rows.
 */
package com.renvalor.heaphero.entity.superpower;

import com.renvalor.common.pagination.entity.PaginationResponse;

/**
 * The performance sections of a heap report, one page of rows each, as stored in the heap dump's superpower folder.
 */
public class SuperPowerResponse {
	/**
	 * A primitive, so unlike the other fields it is never null.
	 */
	private boolean status;
	private String message;
	private PaginationResponse statistics;
	/**
	 * The nine sections from duplicateString to objectWaitingForFinalization match the nine
	 * ProblemType kinds by name; statistics and heapSetting belong to no kind.
	 */
	private PaginationResponse duplicateString;
	private PaginationResponse duplicateObject;
	private PaginationResponse duplicatePrimitiveArray;
	private PaginationResponse inefficientCollection;
	private PaginationResponse inefficientObjectArray;
	private PaginationResponse inefficientPrimitiveArray;
	private PaginationResponse objectHeader;
	private PaginationResponse boxedNumber;
	private PaginationResponse objectWaitingForFinalization;
	/**
	 * Heap settings section, paged like the others, unlike the single heapSettings string of
	 * ReportResponse.
	 */
	private PaginationResponse heapSetting;

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Free text with no set meaning in this class; null is accepted.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public PaginationResponse getStatistics() {
		return statistics;
	}

	public void setStatistics(PaginationResponse statistics) {
		this.statistics = statistics;
	}

	public PaginationResponse getDuplicateString() {
		return duplicateString;
	}

	public void setDuplicateString(PaginationResponse duplicateString) {
		this.duplicateString = duplicateString;
	}

	public PaginationResponse getDuplicateObject() {
		return duplicateObject;
	}

	public void setDuplicateObject(PaginationResponse duplicateObject) {
		this.duplicateObject = duplicateObject;
	}

	public PaginationResponse getDuplicatePrimitiveArray() {
		return duplicatePrimitiveArray;
	}

	public void setDuplicatePrimitiveArray(PaginationResponse duplicatePrimitiveArray) {
		this.duplicatePrimitiveArray = duplicatePrimitiveArray;
	}

	public PaginationResponse getInefficientCollection() {
		return inefficientCollection;
	}

	public void setInefficientCollection(PaginationResponse inefficientCollection) {
		this.inefficientCollection = inefficientCollection;
	}

	public PaginationResponse getInefficientObjectArray() {
		return inefficientObjectArray;
	}

	public void setInefficientObjectArray(PaginationResponse inefficientObjectArray) {
		this.inefficientObjectArray = inefficientObjectArray;
	}

	public PaginationResponse getInefficientPrimitiveArray() {
		return inefficientPrimitiveArray;
	}

	public void setInefficientPrimitiveArray(PaginationResponse inefficientPrimitiveArray) {
		this.inefficientPrimitiveArray = inefficientPrimitiveArray;
	}

	public PaginationResponse getObjectHeader() {
		return objectHeader;
	}

	public void setObjectHeader(PaginationResponse objectHeader) {
		this.objectHeader = objectHeader;
	}

	public PaginationResponse getBoxedNumber() {
		return boxedNumber;
	}

	public void setBoxedNumber(PaginationResponse boxedNumber) {
		this.boxedNumber = boxedNumber;
	}

	public PaginationResponse getObjectWaitingForFinalization() {
		return objectWaitingForFinalization;
	}

	public void setObjectWaitingForFinalization(PaginationResponse objectWaitingForFinalization) {
		this.objectWaitingForFinalization = objectWaitingForFinalization;
	}

	public PaginationResponse getHeapSetting() {
		return heapSetting;
	}

	/**
	 * Like every setter here, stores the given object itself, so later changes to it show in this
	 * response.
	 */
	public void setHeapSetting(PaginationResponse heapSetting) {
		this.heapSetting = heapSetting;
	}
}
