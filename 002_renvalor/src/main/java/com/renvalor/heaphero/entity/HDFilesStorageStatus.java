/*
 * Records a storage position for each of five artifacts, the HD file, the Eclipse file, the HD
 * JSON, the index and the metadata, each held as one RemoteStoragePosition and one
 * LocalStoragePosition. Three progress fields for upload, EAT parsing and androidConvPosition sit
 * beside them and start at fixed initial values. Three constructors fill different subsets of the
 * storage pairs, and setters change single fields afterwards. Equality and hashing cover only the
 * HD file, HD JSON and Eclipse pairs, so two records that differ only in index, metadata or
 * progress compare equal.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;

public class HDFilesStorageStatus {

	/**
	 * Fields come in remote/local pairs per artifact; a pair member that no constructor argument
	 * covers stays null until its setter is called, so readers must handle null.
	 */
	private RemoteStoragePosition storeHDFileRemotely;

	private LocalStoragePosition storeHDFileLocally;

	private RemoteStoragePosition storeEclipseFileRemotely;

	private LocalStoragePosition storeEclipseFileLocally;

	private RemoteStoragePosition storeHDJSONRemotely;

	private LocalStoragePosition storeHDJSONLocally;

	private RemoteStoragePosition storeIndexRemotely;

	private LocalStoragePosition storeIndexLocally;

	private RemoteStoragePosition storeHDMetaDataRemotely;

	private LocalStoragePosition storeHDMetaDataLocally;

	/**
	 * The three progress fields are initialized at declaration, so every constructor leaves them
	 * at NOT_NEEDED, EAT_PARSE_NOT_STARTED and NOT_NEEDED respectively until a setter changes
	 * them.
	 */
	private UploadPosition hdFileUploadPosition = UploadPosition.NOT_NEEDED;

	private ParsePosition eatParsePosition = ParsePosition.EAT_PARSE_NOT_STARTED;
	
	private AndroidConvPosition androidConvPosition = AndroidConvPosition.NOT_NEEDED;
	

	/**
	 * @param storeHDFileRemotely
	 * @param storeHDJSONRemotely
	 */
	public HDFilesStorageStatus(RemoteStoragePosition storeHDFileRemotely, RemoteStoragePosition storeHDJSONRemotely) {
		// Sets just the two remote positions for the HD file and HD JSON; all local positions and
		// the Eclipse, index and metadata positions stay null.
		super();
		this.storeHDFileRemotely = storeHDFileRemotely;
		this.storeHDJSONRemotely = storeHDJSONRemotely;
	}

	/**
	 * @param storeHDFileRemotely
	 * @param storeHDJSONRemotely
	 * @param storeIndexRemotely
	 * @param storeHDMetaDataRemotely
	 * @param storeHDFileLocally
	 * @param storeHDJSONLocally
	 * @param storeIndexLocally
	 * @param storeHDMetaDataLocally
	 */
	public HDFilesStorageStatus(RemoteStoragePosition storeHDFileRemotely, RemoteStoragePosition storeHDJSONRemotely,
			RemoteStoragePosition storeIndexRemotely, RemoteStoragePosition storeHDMetaDataRemotely,
			LocalStoragePosition storeHDFileLocally, LocalStoragePosition storeHDJSONLocally,
			LocalStoragePosition storeIndexLocally, LocalStoragePosition storeHDMetaDataLocally) {
		// Arguments arrive as four remote positions then four local ones, both in HD file, HD
		// JSON, index, metadata order; since the four of each kind share a type, a swapped pair
		// still compiles, so keep call sites in this order. The Eclipse pair is left null.
		super();
		this.storeHDFileRemotely = storeHDFileRemotely;
		this.storeHDFileLocally = storeHDFileLocally;
		this.storeHDJSONRemotely = storeHDJSONRemotely;
		this.storeHDJSONLocally = storeHDJSONLocally;
		this.storeIndexRemotely = storeIndexRemotely;
		this.storeIndexLocally = storeIndexLocally;
		this.storeHDMetaDataRemotely = storeHDMetaDataRemotely;
		this.storeHDMetaDataLocally = storeHDMetaDataLocally;
	}

	/**
	 * @param storeHDFileRemotely
	 * @param storeHDJSONRemotely
	 * @param storeEclipseFileRemotely
	 * @param storeHDFileLocally
	 * @param storeHDJSONLocally
	 * @param storeEclipseFileLocally
	 */
	public HDFilesStorageStatus(RemoteStoragePosition storeHDFileRemotely, RemoteStoragePosition storeHDJSONRemotely, RemoteStoragePosition storeEclipseFileRemotely,
			LocalStoragePosition storeHDFileLocally, LocalStoragePosition storeHDJSONLocally, LocalStoragePosition storeEclipseFileLocally) {
		// Reuses the eight-argument constructor with null index and metadata positions, then sets
		// the Eclipse pair afterwards because that constructor has no parameters for it.
		this(storeHDFileRemotely, storeHDJSONRemotely, null, null, storeHDFileLocally, storeHDJSONLocally, null, null);
		this.storeEclipseFileRemotely = storeEclipseFileRemotely;
		this.storeEclipseFileLocally = storeEclipseFileLocally;
	}

	/**
	 * @return the storeHDFileRemotely
	 */
	public RemoteStoragePosition getStoreHDFileRemotely() {
		return storeHDFileRemotely;
	}

	/**
	 * @return the storeHDFileLocally
	 */
	public LocalStoragePosition getStoreHDFileLocally() {
		return storeHDFileLocally;
	}

	/**
	 * @param storeHDFileLocally the storeHDFileLocally to set
	 */
	public void setStoreHDFileLocally(LocalStoragePosition storeHDFileLocally) {
		// Local positions can be filled in after construction, which is the only way to set them
		// when the two-argument constructor was used.
		this.storeHDFileLocally = storeHDFileLocally;
	}

	/**
	 * @return the storeHDJSONLocally
	 */
	public LocalStoragePosition getStoreHDJSONLocally() {
		return storeHDJSONLocally;
	}

	/**
	 * @param storeHDJSONLocally the storeHDJSONLocally to set
	 */
	public void setStoreHDJSONLocally(LocalStoragePosition storeHDJSONLocally) {
		this.storeHDJSONLocally = storeHDJSONLocally;
	}

	/**
	 * @param storeHDFileRemotely the storeHDFileRemotely to set
	 */
	public void setStoreHDFileRemotely(RemoteStoragePosition storeHDFileRemotely) {
		this.storeHDFileRemotely = storeHDFileRemotely;
	}

	/**
	 * @return the storeHDJSONRemotely
	 */
	public RemoteStoragePosition getStoreHDJSONRemotely() {
		return storeHDJSONRemotely;
	}

	/**
	 * @param storeHDJSONRemotely the storeHDJSONRemotely to set
	 */
	public void setStoreHDJSONRemotely(RemoteStoragePosition storeHDJSONRemotely) {
		this.storeHDJSONRemotely = storeHDJSONRemotely;
	}

	/**
	 * @return the storeEclipseFileRemotely
	 */
	public RemoteStoragePosition getStoreEclipseFileRemotely() {
		return storeEclipseFileRemotely;
	}

	/**
	 * @param storeEclipseFileRemotely the storeEclipseFileRemotely to set
	 */
	public void setStoreEclipseFileRemotely(RemoteStoragePosition storeEclipseFileRemotely) {
		this.storeEclipseFileRemotely = storeEclipseFileRemotely;
	}

	/**
	 * @return the storeEclipseFileLocally
	 */
	public LocalStoragePosition getStoreEclipseFileLocally() {
		return storeEclipseFileLocally;
	}

	/**
	 * @param storeEclipseFileLocally the storeEclipseFileLocally to set
	 */
	public void setStoreEclipseFileLocally(LocalStoragePosition storeEclipseFileLocally) {
		this.storeEclipseFileLocally = storeEclipseFileLocally;
	}

	/**
	 * @return the hdFileUploadPosition
	 */
	public UploadPosition getHDFileUploadPosition() {
		// Upload progress is kept apart from the storage pairs and is not part of equals, hashCode
		// or toString.
		return hdFileUploadPosition;
	}

	/**
	 * @param hdFileUploadPosition the hdFileUploadPosition to set
	 */
	public void setHDFileUploadPosition(UploadPosition hdFileUploadPosition) {
		this.hdFileUploadPosition = hdFileUploadPosition;
	}

	/**
	 * @return the storeIndexRemotely
	 */
	public RemoteStoragePosition getStoreIndexRemotely() {
		return storeIndexRemotely;
	}

	/**
	 * @param storeIndexRemotely the storeIndexRemotely to set
	 */
	public void setStoreIndexRemotely(RemoteStoragePosition storeIndexRemotely) {
		this.storeIndexRemotely = storeIndexRemotely;
	}

	/**
	 * @return the storeIndexLocally
	 */
	public LocalStoragePosition getStoreIndexLocally() {
		return storeIndexLocally;
	}

	/**
	 * @param storeIndexLocally the storeIndexLocally to set
	 */
	public void setStoreIndexLocally(LocalStoragePosition storeIndexLocally) {
		this.storeIndexLocally = storeIndexLocally;
	}

	/**
	 * @return the storeHDMetaDataRemotely
	 */
	public RemoteStoragePosition getStoreHDMetaDataRemotely() {
		return storeHDMetaDataRemotely;
	}

	/**
	 * @param storeHDMetaDataRemotely the storeHDMetaDataRemotely to set
	 */
	public void setStoreHDMetaDataRemotely(RemoteStoragePosition storeHDMetaDataRemotely) {
		this.storeHDMetaDataRemotely = storeHDMetaDataRemotely;
	}

	/**
	 * @return the storeHDMetaDataLocally
	 */
	public LocalStoragePosition getStoreHDMetaDataLocally() {
		return storeHDMetaDataLocally;
	}

	/**
	 * @param storeHDMetaDataLocally the storeHDMetaDataLocally to set
	 */
	public void setStoreHDMetaDataLocally(LocalStoragePosition storeHDMetaDataLocally) {
		this.storeHDMetaDataLocally = storeHDMetaDataLocally;
	}

	/**
	 * @return the eatParsePosition
	 */
	public ParsePosition getEATParsePosition() {
		// The parse position starts at EAT_PARSE_NOT_STARTED and changes only through
		// setEATParsePosition.
		return eatParsePosition;
	}

	/**
	 * @param eatParsePosition the eatParsePosition to set
	 */
	public void setEATParsePosition(ParsePosition eatParsePosition) {
		this.eatParsePosition = eatParsePosition;
	}
	
	

	/**
	 * @return the androidConvPosition
	 */
	public AndroidConvPosition getAndroidConvPosition() {
		return androidConvPosition;
	}

	/**
	 * @param androidConvPosition the androidConvPosition to set
	 */
	public void setAndroidConvPosition(AndroidConvPosition androidConvPosition) {
		this.androidConvPosition = androidConvPosition;
	}

	@Override
	public int hashCode() {
		// Mixes the same six fields that equals compares, each null counting as 0, so equal
		// records always hash alike. With all six null, result goes 1, 31, 961 and so on to 31^6 =
		// 887503681, which still fits in an int; with non-null values the products may overflow
		// and wrap, which int arithmetic allows.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((storeEclipseFileLocally == null) ? 0 : storeEclipseFileLocally.hashCode());
		result = prime * result + ((storeEclipseFileRemotely == null) ? 0 : storeEclipseFileRemotely.hashCode());
		result = prime * result + ((storeHDFileLocally == null) ? 0 : storeHDFileLocally.hashCode());
		result = prime * result + ((storeHDFileRemotely == null) ? 0 : storeHDFileRemotely.hashCode());
		result = prime * result + ((storeHDJSONLocally == null) ? 0 : storeHDJSONLocally.hashCode());
		result = prime * result + ((storeHDJSONRemotely == null) ? 0 : storeHDJSONRemotely.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Identity, null and exact-class checks come first; comparing getClass() means a subclass
		// instance never equals a plain HDFilesStorageStatus.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HDFilesStorageStatus other = (HDFilesStorageStatus) obj;
		// Each position is compared by reference with != rather than equals(), so a match needs
		// the same instance or null on both sides; index, metadata and progress fields are not
		// examined.
		if (storeEclipseFileLocally != other.storeEclipseFileLocally)
			return false;
		if (storeEclipseFileRemotely != other.storeEclipseFileRemotely)
			return false;
		if (storeHDFileLocally != other.storeHDFileLocally)
			return false;
		if (storeHDFileRemotely != other.storeHDFileRemotely)
			return false;
		if (storeHDJSONLocally != other.storeHDJSONLocally)
			return false;
		if (storeHDJSONRemotely != other.storeHDJSONRemotely)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints all ten storage positions in remote/local pairs but leaves out the upload, parse
		// and androidConvPosition values, so a log line will not show progress.
		return "HDFilesStorageStatus [storeHDFileRemotely=" + storeHDFileRemotely + ", storeHDFileLocally="
				+ storeHDFileLocally + ", storeEclipseFileRemotely=" + storeEclipseFileRemotely
				+ ", storeEclipseFileLocally=" + storeEclipseFileLocally + ", storeHDJSONRemotely="
				+ storeHDJSONRemotely + ", storeHDJSONLocally=" + storeHDJSONLocally + ", storeIndexRemotely="
				+ storeIndexRemotely + ", storeIndexLocally=" + storeIndexLocally + ", storeHDMetaDataRemotely="
				+ storeHDMetaDataRemotely + ", storeHDMetaDataLocally=" + storeHDMetaDataLocally + "]";
	}

}
