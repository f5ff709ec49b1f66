package com.renvalor.heaphero.entity;

/**
 * The kinds of wasted memory the heap report shows, each with the page of recommendations for it
 * (under heap-recommendations/).
 */
public enum ProblemType {

	DUPLICATE_STRINGS("duplicate-strings"),
	DUPLICATE_OBJECTS("duplicate-objects"),
	DUPLICATE_PRIMITIVE_ARRAYS("duplicate-primitive-arrays"),
	INEFFICIENT_COLLECTIONS("inefficient-collections"),
	INEFFICIENT_OBJ_ARRAYS("inefficient-object-arrays"),
	INEFFICIENT_PRIMITIVE_ARRAYS("inefficient-primitive-arrays"),
	BOXED_NUMBERS("boxed-numbers"),
	WAITING_FINALIZATION("objects-waiting-finalization"),
	OBJECT_HEADERS("object-headers");

	private final String recommendationLocation;

	ProblemType(String recommendationLocation) {
		this.recommendationLocation = recommendationLocation;
	}

	public String getRecommendationLocation() {
		return recommendationLocation;
	}
}
