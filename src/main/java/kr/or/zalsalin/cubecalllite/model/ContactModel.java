/*
 * ORMLite-mapped row of table NV_CONTACT holding a contact's name, initial, number and profile
 * image. The image is stored as a String column and crosses the API as an android Uri, converted
 * in both directions by its getter and setter.
 */
package kr.or.zalsalin.cubecalllite.model;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import kr.or.zalsalin.cubecalllite.sqlite.orm.BaseModel;

import org.jetbrains.annotations.NotNull;

@DatabaseTable(tableName="NV_CONTACT")
public class ContactModel extends BaseModel<ContactModel, String>{
	/**
	 * id = true makes this column the table's primary key, so ORMLite uses it to identify rows;
	 * only a setter exposes it.
	 */
	@DatabaseField(id = true)
	private int CONTACT_SEQ;
	
	@DatabaseField
	private String NAME;
	
	@DatabaseField
	private String PROFILE_IMAGE_URI;
	
	@DatabaseField
	private String INITIAL;
	
	@DatabaseField
	private String NUMBER;

	public String getINITIAL() {
		return INITIAL;
	}

	public String getNAME() {
		return NAME;
	}

	public String getNUMBER() {
		return NUMBER;
	}

	/**
	 * Parses the stored string back into a Uri on each call; a null column yields null instead of
	 * a parsed empty Uri.
	 */
	public Uri getPROFILE_IMAGE_URI() {
		if ( PROFILE_IMAGE_URI != null ) {
			return Uri.parse(PROFILE_IMAGE_URI);
		} else {
			return null;
		}
	}

	public void setCONTACT_SEQ(int cONTACT_SEQ) {
		CONTACT_SEQ = cONTACT_SEQ;
	}

	public void setINITIAL(String iNITIAL) {
		INITIAL = iNITIAL;
	}

	public void setNAME(String nAME) {
		NAME = nAME;
	}

	public void setNUMBER(String nUMBER) {
		NUMBER = nUMBER;
	}

	/**
	 * Stores Uri.toString so the column stays a plain string; passing null clears the column,
	 * which the getter then returns as null.
	 */
	public void setPROFILE_IMAGE_URI(Uri imageUri) {
		if (imageUri != null) {
			PROFILE_IMAGE_URI = imageUri.toString();
		} else {
			PROFILE_IMAGE_URI = null;
		}
	}

	@NotNull
	@Override
	public String toString() {
		// The two branches label the image differently, as PROFILE_IMAGE_URI = null when unset and
		// PROFILE_IMAGE when set.
		if (PROFILE_IMAGE_URI == null) {
			return "ContactModel [NAME = " + NAME
					+ ", INITIAL = "  + INITIAL
					+ ", NUMBER = " + NUMBER
					+ ", PROFILE_IMAGE_URI = " + null
					+ "]";
		} else {
			return "ContactModel [NAME = " + NAME
					+ ", INITIAL = "  + INITIAL
					+ ", NUMBER = " + NUMBER
					+ ", PROFILE_IMAGE = " + PROFILE_IMAGE_URI
					+ "]";
		}
	}
}
