/*
 * Holds the localized text for the packaging wizard pages as public static strings. Eclipse's NLS
 * loads them once, when the class is first used. The static initializer reads the properties
 * bundle named by BUNDLE_NAME. It then copies each entry whose key matches a field name into that
 * field by reflection. Callers read the fields directly and never create an instance.
 */
package com.prirovio.pack.ui.wizard;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS lets initializeMessages fill the fields by reflection. The class needs no lookup
 * code of its own.
 */
public class Messages extends NLS 
{
	/**
	 * This is a base name, not a path. NLS resolves it to messages.properties in this package,
	 * plus any locale-specific variants such as messages_de.properties, on the class path.
	 */
	private static final String BUNDLE_NAME = "com.prirovio.pack.ui.wizard.messages";
 
	/**
	 * Each field's name is its key in the properties file, matched exactly and case-sensitively.
	 * Renaming a field without renaming its key leaves it without its text. NLS then fills it with
	 * a missing-message placeholder. The fields must stay public, static and non-final, or
	 * reflection cannot assign them.
	 */
	public static String MakePackageWizardDialog_TaskName_Query;
	public static String MakePackageWizardDialog_TaskName_Upload;
	public static String MakePackageWizardPage_ANDROID;
	public static String MakePackageWizardPage_Cant_Make_Package;
	public static String MakePackageWizardPage_Cant_Make_Package2;
	public static String MakePackageWizardPage_Info_Lack;
	public static String MakePackageWizardPage_IOS;
	public static String MakePackageWizardPage_IOS_Prerendered;
	public static String MakePackageWizardPage_Make_Package;
	public static String MakePackageWizardPage_NO_MkeyProject;
	public static String MakePackageWizardPage_Open_Download;
	public static String MakePackageWizardPage_Select_Project;
	public static String MakePackageWizardPage_WP;
	public static String ViewPackStatusWizardPage_Button_Reflush;
	public static String ViewPackStatusWizardPage_Cancel;
	public static String ViewPackStatusWizardPage_Download_Error;
	public static String ViewPackStatusWizardPage_Downloaded;
	public static String ViewPackStatusWizardPage_Downloading;
	public static String ViewPackStatusWizardPage_ERROR_NO_APPID;
	public static String ViewPackStatusWizardPage_ERROR_NO_ATTACHMENT;
	public static String ViewPackStatusWizardPage_ERROR_NO_CONFIG;
	public static String ViewPackStatusWizardPage_ERROR_NO_PLATFORM;
	public static String ViewPackStatusWizardPage_ERROR_NO_UNZIP_ERROR;
	public static String ViewPackStatusWizardPage_Show_Status;
	public static String ViewPackStatusWizardPage_No_MkeyProject;
	public static String ViewPackStatusWizardPage_Open_Download;
	public static String ViewPackStatusWizardPage_Select_Project;
	public static String ViewPackStatusWizardPage_Success;
	public static String ViewPackStatusWizardPage_Suspend;
	/**
	 * These keys mix naming styles, but the style does not matter. Only an exact match between
	 * field and key counts.
	 */
	public static String MakePackageWizardPage_lblNewLabel_text;
	public static String MakePackageWizardPage_iosImage_toolTipText;
	public static String MakePackageWizardPage_iosImageChecked_toolTipText;
	public static String MakePackageWizardPage_androidImage_toolTipText;
	public static String MakePackageWizardPage_androidImageChecked_toolTipText;
	public static String MakePackageWizardPage_appname_text;
	public static String MakePackageWizardPage_version_text;
	public static String MakePackageWizardPage_sdk_text;
	public static String MakePackageWizardPage_special_text;
	public static String MakePackageWizardPage_description_text;
	public static String MakePackageWizardPage_descriptionGroup_text;
	public static String MakePackageWizardPage_Error_CheckConfig;
	public static String MakePackageWizardPage_Error_NoConfigName;
	public static String MakePackageWizardPage_Error_NoVersion;
	public static String MakePackageWizardPage_GeTui;
	public static String MakePackageWizardPage_GooglePlay_Lack;
	public static String MakePackageWizardPage_prerendered;
	public static String MakePackageWizardPage_Umen;
	public static String ViewPackStatusWizardPage_Options;
	public static String ViewPackStatusWizardPage_PACKAGE_STATUS_INQUEUE;
	public static String ViewPackStatusWizardPage_PACKAGE_STATUS_SUSPEND;
	public static String ViewPackStatusWizardPage_PACKAGE_STATUS_PACKAGING;
	public static String ViewPackStatusWizardPage_PACKAGE_STATUS_USERCANCEL;
	public static String ViewPackStatusWizardPage_PackageName;
	public static String ViewPackStatusWizardPage_PackageStatus;
	public static String ViewPackStatusWizardPage_PackageTime;
	public static String ViewPackStatusWizardPage_Resume;
	public static String ViewPackStatusWizardPage_Version;
	/**
	 * Keys are matched by name, not by position, so a new message can be added anywhere in this
	 * list. It also needs an entry in the properties file.
	 */
	public static String ViewPackStatusWizardPage_Request_Faild;
    
	static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor blocks instantiation, because every value lives in static fields.
     */
    private Messages() {}

}
