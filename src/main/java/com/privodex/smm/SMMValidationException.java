/*
 * Checked exception for field validation failures. It records the field, either as an SMMField or
 * by name only, plus one of the errortype codes below. Constructors taking an SMMField copy its
 * name into fieldName, while those taking a String leave referenceField null. produceSpecificError
 * is a shorthand for format errors on a named field.
 */
package com.privodex.smm;

public class SMMValidationException  extends Exception {
	// errortype
	public static final int FIELD_CANNOT_BE_NULL =0;
	public static final int FIELD_EXCEEDS_DESIGNED_LENGTH=4;
	public static final int FIELD_UNEXPECTED_TYPE=5;
	public static final int FIELD_ERROR_ACCESSING=6;
	public static final int FIELD_SPECIFIC_FORMAT_ERROR=7;
	public static final int FIELD_INVALID_OBJ_REFERRED=8;
	public static final int FIELD_ICMS_INVALIDCARDINALITY=9;
	public static final int FIELD_ICMS_UNDERGO_CARD=10;
	public static final int FIELD_ICMS_OVERGO_CARD=11;
	public static final int FIELD_UNIQUE_CONSTRAINT_VIOLATION=12;
	
	private SMMField referenceField;
	private String fieldName;
	private int errortype;
	
	public SMMField getReferenceField() {
		return referenceField;
	}

	public void setReferenceField(SMMField referenceField) {
		this.referenceField = referenceField;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getErrortype() {
		return errortype;
	}

	public void setErrortype(int errortype) {
		this.errortype = errortype;
	}

	/**
	 * fld must be non-null because its name is read at once; the default message just points to
	 * errortype.
	 */
	public  SMMValidationException(SMMField fld, int errortype){
		super("See errortype");
		init(fld, fld.getFieldName(),errortype);
	}
	public  SMMValidationException(SMMField fld, int errortype, String message){
		super(message);
		init(fld, fld.getFieldName(),errortype);
	}

	public  SMMValidationException(String fieldname, int errortype){
		super("See Error type");
		init(null, fieldname,errortype);
	}
	public  SMMValidationException(String fieldname, int errortype, String message){
		super(message);
		init(null, fieldname,errortype);
	}

	/**
	 * Shared by all four constructors, so every instance gets fieldName and errortype set in one
	 * place.
	 */
	private void init(SMMField smf, String flname, int errortype){
		this.referenceField=smf;
		this.fieldName=flname;
		this.errortype=errortype;
	}
	/**
	 * Builds a FIELD_SPECIFIC_FORMAT_ERROR (7) for a field known only by name, keeping the
	 * caller's message.
	 */
	public static SMMValidationException produceSpecificError(String message, String fieldname){
		return new SMMValidationException(fieldname,FIELD_SPECIFIC_FORMAT_ERROR,message);
	}
}
