/*
 * Checked exception carrying a numeric code, optional data values and an optional field
 * identifier. Constructors without a code default it to GENERIC_ERROR_CODE (600), and
 * generateICMSConfError builds code 206 errors tagged with a field name.
 */
package com.privodex.smm;

public class SMMException extends Exception {
private int code;
private Object[] data;
private String fieldIdentifier;
public static final int GENERIC_ERROR_CODE=600;
public static final int REGISTRY_ERROR=101;
public static final int MODEL_PARSING_ERROR=102;
public static final int DB_ERROR=103;
public static final int MARSHALLING_ERROR=104;
public static final int UNMARSHALLING_ERROR=105;
public static final int ICMS_GENERIC_CONFIGURATION_ERROR=206;
/**
 * A call with a single String resolves to the one-argument constructor, and (int, String) calls
 * resolve to the coded one. This varargs form is therefore picked only when extra data values are
 * passed, and its code is 600.
 */
public SMMException(String message,Object ...data){
	this(message);
	this.data=data;
}
public Object[] getData() {
	return data;
}
public void setData(Object[] data) {
	this.data = data;
}
public String getFieldIdentifier() {
	return fieldIdentifier;
}
public void setFieldIdentifier(String fieldIdentifier) {
	this.fieldIdentifier = fieldIdentifier;
}
public SMMException(int code, String message) {
	super(message);
	this.code=code;
	
}
public SMMException(String message){
	this(GENERIC_ERROR_CODE,message);
}
public static SMMException generateICMSConfError(String errormessage){
	return generateICMSConfError(errormessage, null);
}
public static SMMException generateICMSConfError(String errormessage, String field){
		SMMException myEx= new SMMException(ICMS_GENERIC_CONFIGURATION_ERROR,errormessage);
		myEx.setFieldIdentifier(field);
		return myEx;
}
public int getSMMCode(){
	return code;
}
}
