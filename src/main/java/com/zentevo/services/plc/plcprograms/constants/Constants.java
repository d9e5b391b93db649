/*
 * Holds shared constants: three integer code modes, two grid limits, and the string names of XML
 * elements, attributes and other keys, loosely grouped by their _TAG and _ATT suffixes. Every
 * member is static final with a constant initialiser, so the compiler copies each value into the
 * classes that use it, and every user must be recompiled after a value changes. Several constants
 * share one value, so matching on any of them finds the same elements, and editing only one splits
 * them apart.
 */
package com.zentevo.services.plc.plcprograms.constants;

/**
 * No instance is needed, since every member is static.
 */
public class Constants {

	/**
	 * Code modes numbered 0 to 2, compared as ints, so each value must stay distinct.
	 */
	public final static int CODE_MODE_LADDER = 0;
	public final static int CODE_MODE_FBD = 1;
	public final static int CODE_MODE_SFC = 2;
	
	/**
	 * Column and row limits of 32 by 200, which gives at most 6400 cells in one grid.
	 */
	public final static int SFC_MAX_COL = 32;
	public final static int SFC_MAX_ROW = 200;
	/**
	 * Lower-case keys with underscores. PLCV_COMMENT shares "comment" with VARIABLES_COMMENT_TAG
	 * and VARIABLE_COMMENT_ATT.
	 */
	public final static String PLC_ZIP_PROGRAM_CONTENT_TAG = "zip_program";
	public final static String PLCV_XCR_FILE = "xcr_file";
	public final static String PLCV_SYMBOL_FILE = "symbol_file";
	public final static String PLCV_SIGNATURE = "signature";
	public final static String PLCV_COMMENT = "comment";
	public final static String PLCV_FILE_NAME = "filename";
	public final static String PLCV_BINARY_CONTENT = "binary_content";
	public final static String PLCV_NOT_FOR_SERVICE_USE = "not_for_service_use";
	public final static String PLCV_PLC_PROGRAMS = "plc_programs";
	public final static String PLCV_XEF_FILE = "xef_file";
	/**
	 * PLCV_VARIABLES shares the value "variables" with VARIABLES_TAG, DDT_VARIABLES_TAG,
	 * FB_VARIABLES_TAG and PLC_VARIABLES_TAG.
	 */
	public final static String PLCV_VARIABLES = "variables";
	/**
	 * XML names are matched case-sensitively, so "CONTROLS" and "TYPE" must keep their upper case.
	 */
	public final static String CONTROLS_TAG = "CONTROLS";
	public final static String CONTROLS_VARIABLE_TAG = "Variable";
	public final static String CONTROLS_ID_ATT = "id";
	public final static String CONTROLS_TYPE_TAG = "TYPE";
	public final static String DATA_BLOCK_TAG = "dataBlock";
	public final static String LOGIC_CONF_TAG = "logicConf";
	public final static String LOGIC_CONF_TASK_DESC_TAG = "taskDesc";
	public final static String LOGIC_CONF_SECTION_DESC_TAG = "sectionDesc";
	public final static String LOGIC_CONF_SR_SECTION_DESC_TAG = "SRDesc";
	public final static String LOGIC_CONF_FM_DESC_TAG = "FMDesc";
	/**
	 * PROGRAM_TAG and PROGRAMPLC_TAG differ only in case, so they name different elements.
	 */
	public final static String PROGRAM_TAG = "program";
	public final static String PROGRAMPLC_TAG = "Program";
	public final static String SFCPROGRAM_TAG = "SFCProgram";
	public final static String IDENTPROGRAM_TAG = "identProgram";
	public final static String VARIABLES_TAG = "variables";
	public final static String DDT_VARIABLES_TAG = "variables";
	public final static String VARIABLES_COMMENT_TAG = "comment";
	public final static String VARIABLES_INIT_TAG = "variableInit";
	public final static String VARIABLES_INSTANCE_ELEMENT_DESC_TAG = "instanceElementDesc";
	public final static String VARIABLES_VALUE_TAG = "value";
	public final static String DDT_SOURCE_TAG = "DDTSource";
	public final static String FB_SOURCE_TAG = "FBSource";
	public final static String EFB_SOURCE_TAG = "EFBSource";
	/**
	 * SFC_CHART_SOURCE_TAG and CHARTSOURCE_TAG both hold "chartSource".
	 */
	public final static String SFC_CHART_SOURCE_TAG = "chartSource";
	public final static String SFC_ACTION_SOURCE_TAG = "actionSource";
	public final static String SFC_TRANSITION_SOURCE_TAG = "transitionSource";
	public final static String FB_INPUT_PARAM_TAG = "inputParameters";
	public final static String FB_OUTPUT_PARAM_TAG = "outputParameters";
	public final static String FB_IN_OUT_PARAM_TAG = "inOutParameters";
	public final static String FB_VARIABLES_TAG = "variables";
	public final static String FB_ATTRIBUTE_TAG = "attribute";
	public final static String FB_POSITION_PIN_TAG_VALUE = "PositionPin";
	public final static String FB_NAME_TAG = "name";
	/**
	 * FB_VALUE_TAG shares "value" with VARIABLES_VALUE_TAG and VARIABLE_VALUE_ATT.
	 */
	public final static String FB_VALUE_TAG = "value";
	public final static String FBBLOCK_DESCRIPTION_TAG = "descriptionFFB";
	public final static String FBBLOCK_INPUT_VARIABLE_TAG = "inputVariable";
	public final static String FBBLOCK_OUTPUT_VARIABLE_TAG = "outputVariable";
	public final static String TEXT_BOX_TAG = "textBox";
	
	public final static String XEF_CONTENT_TAG = "xef_content";
	public final static String PLC_VARIABLES_TAG = "variables";
	public final static String PLC_VARIABLE_TAG = "variable";
	
	/**
	 * LOGIC_CONF_NAME_ATT, PROGRAM_NAME_ATT, VARIABLE_NAME_ATT and FB_NAME_TAG all hold "name".
	 * LOGIC_CONF_TASK_ATT and PROGRAM_TASK_ATT both hold "task".
	 */
	public final static String LOGIC_CONF_NAME_ATT = "name";
	public final static String LOGIC_CONF_TASK_ATT = "task";
	public final static String LOGIC_CONF_FM_NAME_ATT = "FMName";
	public final static String LOGIC_CONF_FM_ID_ATT = "FMId";
	public final static String LOGIC_CONF_FM_ORDER_ATT = "FMOrder";
	
	public final static String LOGIC_CONF_ACTIVATION_CONDITION_ATT = "activationCondition";
	public final static String LOGIC_CONF_LOGIC_CONDITION_ATT = "logicCondition";
	public final static String LOGIC_CONF_LOGIC_CONDITION_ATT_STD = "standard";
	public final static String LOGIC_CONF_LOGIC_CONDITION_ATT_INV = "inverse";
	public final static String PROGRAM_NAME_ATT = "name";
	public final static String VARIABLE_NAME_ATT = "name";
	public final static String VARIABLE_COMMENT_ATT = "comment";
	public final static String DDT_DDTNAME_ATT = "DDTName";
	public final static String FB_TYPE_ATT = "nameOfFBType";
	public final static String EFB_TYPE_ATT = "nameOfEFBType";
	
	/**
	 * FFBSource_TYPE_NAME_ATT and VARIABLE_TYPENAME_ATT both hold "typeName".
	 */
	public final static String FFBSource_TYPE_NAME_ATT = "typeName";
	public final static String FFBSource_INSTANCE_NAME_ATT = "instanceName";
	public final static String VARIABLE_TYPENAME_ATT = "typeName";
	public final static String VARIABLE_ADDRESS_ATT = "address";
	/**
	 * These names use hyphens, unlike the camel-case names around them, and must be matched
	 * exactly as written.
	 */
	public final static String VARIABLE_SYMBOL_ID_ATT = "symbol-id";
	public final static String VARIABLE_OFFSET_ATT = "offset";
	public final static String VARIABLE_VAR_TYPE_ATT = "variable-type";
	public final static String VARIABLE_SYMBOL_TYPE_ATT = "symbol-type";
	
	public final static String VARIABLE_SYMBOL_SIZE_ATT = "size";
	public final static String VARIABLE_READ_ONLY_ATT = "read-only";
	public final static String VARIABLE_VALUE_ATT = "value";
	public final static String VARIABLE_TOPOLOGICAL_ADDRESS_ATT = "topologicalAddress";
	
	public final static String PROGRAM_SECTION_ATT = "type";
	public final static String PROGRAM_SOURCE_TYPE_ATT = "sourceType";
	public final static String PROGRAM_TASK_ATT = "task";
	
	public final static String FBBLOCK_FORMAL_PARAMETER_ATT = "formalParameter";
	public final static String FBBLOCK_EFFECTIVE_PARAMETER_ATT = "effectiveParameter";
	public final static String FBBLOCK_INVERTED_PIN_ATT = "invertedPin";
	
	public final static String NBCOLS_ATT = "nbColumns";
	public final static String NBROWS_ATT = "nbRows";
	public final static String LDSOURCE_TAG = "LDSource";
	public final static String FBDSOURCE_TAG = "FBDSource";
	public final static String ILSOURCE_TAG = "ILSource";
	public final static String STSOURCE_TAG = "STSource";
	public final static String CHARTSOURCE_TAG = "chartSource";
	public final static String PROGRAM_NUM_ORDER_ATT = "numOrder";
	
	/**
	 * Placeholder text. Its '<' must be escaped if it is ever written as XML character data.
	 */
	public static final String UNSUPPORTED_VALUE = "<N/A>";
	

}
