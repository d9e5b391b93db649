/*
 * Holds the tag names and attribute keys that mark elements and properties of LD, LL984, FBD and
 * SFC network descriptions, along with a few fractional constants. Everything is static, so the
 * class is used without an instance. Two predicates classify a tag name: isObject looks it up in
 * two private tag lists, and isVLink compares it with VLINK.
 */
package com.zentevo.services.plc.plcprograms.constants;

public class CellConstants {

	/* Constants */
	public static final double TENTH = .1;
	/**
	 * Both operands are written as 1.0 and 3.0 so the division is done in double; 1 / 3 would be
	 * integer division and give 0.
	 */
	public static final double ONE_THIRD = 1.0 / 3.0;
	public static final double TWO_THIRD = 2.0 / 3.0;
	public static final double FOURTH = .25;
	public static final double FIFTH = .2;

	/**
	 * An array containing all the standard tags belonging to an object in ADaM IECJ
	 */
	private static final String[] LD_OBJECT = { "HLink", "contact", "coil", "FFBBlock", "compareBlock", "operateBlock"};
	/**
	 * This list shares HLink, contact and FFBBlock with LD_OBJECT. It adds coilLL984 and
	 * EquationNetworkBlock, and it has no compareBlock or operateBlock, which appear only in the
	 * LD list.
	 */
	private static final String[] LL984_OBJECT = { "HLink", "contact", "coilLL984", "FFBBlock", "EquationNetworkBlock"};

	public static final String LD_NETWORK = "networkLD";
	/**
	 * Same text as LD_VERTICAL_LINK and LL984_VERTICAL_LINK. isVLink compares against this field,
	 * ignoring case.
	 */
	public static final String VLINK = "VLink";
	public static final String LL984_NETWORK = "networkLL984";
	public static final String FBD_NETWORK = "networkFBD";
	public static final String SFC_NETWORK = "networkSFC";

	public static final String FFBLOCK_NAME = "FFBBlock";
	/**
	 * ADaM IECJ constants
	 */
	public static final String OBJECT_POSITION_POS = "objPosition";
	public static final String JUMP_OBJECT_NAME = "jumpObject";
	public static final String LABEL_OBJECT_NAME = "labelObject";
	public static final String GRID_OBJECT_POSITION_POS = "gridObjPosition";
	public static final String DIRECTED_LINK_SOURCE = "directedLinkSource";
	public static final String DIRECTED_LINK_DESTINATION = "directedLinkDestination";
	public static final String DIRECTED_LINK_OBJ_TYPE = "objectType";
	/**
	 * The value matches SFC_STEP_SFC, and DIRECTED_LINK_OBJ_TYPE_MACRO matches
	 * SFC_STEP_TYPE_MACRO, so a directed-link object type can be compared directly with SFC step
	 * tags.
	 */
	public static final String DIRECTED_LINK_OBJ_TYPE_STEP = "step";
	public static final String DIRECTED_LINK_OBJ_TYPE_MACRO = "macroStep";
	public static final String LINK_SOURCE = "linkSource";
	public static final String LINK_DESTINATION = "linkDestination";
	public static final String LINK_PARENT_OBJECT_NAME = "parentObjectName";
	public static final String LINK_PIN_NAME = "pinName";
	public static final String FBD_LINK_FB = "linkFB";

	/**
	 * ProLinx constants
	 */
	// FFBBlock
	public static final String FFBBLOCK_ENABLE_ENO_ATT = "enEnO";

	// LD Constants
	public static final String LD_SHORT_CIRCUIT = "shortCircuit";
	public static final String LD_VERTICAL_LINK = "VLink";
	/**
	 * "VariableName" here differs from SFC_VARIABLE_NAME ("variableName") only in case.
	 * String.equals is case-sensitive, so the two are distinct keys.
	 */
	public static final String LD_VARIABLE_NAME = "VariableName";
	public static final String LD_HORIZONTAL_LINK = "HLink";
	public static final String LD_EMPTY_LINE = "emptyLine";
	public static final String LD_EMPTY_CELL = "emptyCell";

	// LL984 Constants
	public static final String LL984_SHORT_CIRCUIT = "shortCircuitLL984";
	/**
	 * The LL984 vertical link, variable name, horizontal link, empty line and empty cell constants
	 * hold the same strings as their LD counterparts, so one of these tags alone does not show
	 * which network type it came from.
	 */
	public static final String LL984_VERTICAL_LINK = "VLink";
	public static final String LL984_VARIABLE_NAME = "VariableName";
	public static final String LL984_HORIZONTAL_LINK = "HLink";
	public static final String LL984_CONTACT = "contact";
	public static final String LL984_FFBBLOCK = "FFBBlock";
	public static final String LL984_EQUATIONNETWORKBLOCK = "EquationNetworkBlock";
	public static final String LL984_EMPTY_LINE = "emptyLine";
	public static final String LL984_EMPTY_CELL = "emptyCell";

	// Common Constants
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	/**
	 * LD_NB_CELLS and LL984_NB_CELLS are both "nbCells", and the two row keys are both "nbRows".
	 */
	public static final String LD_NB_CELLS = "nbCells";
	public static final String LD_NB_ROWS = "nbRows";
	public static final String LL984_NB_CELLS = "nbCells";
	public static final String LL984_NB_ROWS = "nbRows";
	public static final String POS_X_ATT = "posX";
	public static final String POS_Y_ATT = "posY";

	// Contact constants
	public static final String CONTACT_TYPE = "typeContact";
	public static final String OPEN_CONTACT = "openContact";
	public static final String CLOSED_CONTACT = "closedContact";
	public static final String P_CONTACT = "PContact";
	public static final String N_CONTACT = "NContact";

	// Coil constants
	public static final String COIL_TYPE = "typeCoil";
	/**
	 * "coil" is in LD_OBJECT and "coilLL984" is in LL984_OBJECT, so isObject returns true for
	 * both. The other coil kinds listed below (notCoil, setCoil and so on) are in neither list, so
	 * isObject returns false for them.
	 */
	public static final String COIL = "coil";
	public static final String COILLL984 = "coilLL984";
	public static final String NOT_COIL = "notCoil";
	public static final String SET_COIL = "setCoil";
	public static final String RESET_COIL = "resetCoil";
	public static final String HASH_COIL = "hashCoil";
	public static final String P_COIL = "PCoil";
	public static final String N_COIL = "NCoil";
	public static final String CALL_COIL = "callCoil";
	public static final String HALT_COIL = "haltCoil";
	public static final String L_COIL = "latchedCoil";
	public static final String LD_STATEMENT = "statement";
	public static final String LD_EXPRESSION = "expression";
	public static final String LL984_EQUATION = "equation";

	/**
	 * Upper-case values, which are distinct from the "compareBlock" and "operateBlock" tags in
	 * LD_OBJECT.
	 */
	public static final String OPERATE = "OPERATE";
	public static final String COMPARE = "COMPARE";

	// Label
	public static final String LABEL = "label";

	// Power flow
	public static final String LD_TYPE_CONTROL = "typeControl";
	public static final String LD_CONTROL_JUMP_COIL = "jumpCoil";
	public static final String LD_CONTROL_RET_COIL = "retCoil";
	/**
	 * Same strings as the LD control constants above.
	 */
	public static final String LL984_TYPE_CONTROL = "typeControl";
	public static final String LL984_CONTROL_JUMP_COIL = "jumpCoil";
	public static final String LL984_CONTROL_RET_COIL = "retCoil";

	// text
	public static final String TEXTBOX = "textBox";

	// SFC tags
	public static final String SFC_STEP_SFC = "step";
	public static final String SFC_TRANSITION_SFC = "transition";
	public static final String SFC_STEP_NAME = "stepName";
	public static final String SFC_STEP_TYPE = "stepType";
	public static final String SFC_STEP_TYPE_INIT = "initialStep";
	public static final String SFC_STEP_TYPE_MACRO = "macroStep";
	public static final String SFC_TRANSITION_CONDITION = "transitionCondition";
	public static final String SFC_TRANSITION_INVERT_LOGIC = "invertLogic";
	public static final String SFC_VARIABLE_NAME = "variableName";
	public static final String SFC_BOOL_LITERAL = "boolLiteral";
	public static final String SFC_DIRECT_ADDRESS = "directAddress";
	public static final String SFC_SECTION_NAME = "sectionName";
	public static final String SFC_ALT_BRANCH = "altBranch";
	public static final String SFC_ALT_JOINT = "altJoint";
	public static final String SFC_PAR_BRANCH = "parBranch";
	public static final String SFC_PAR_JOINT = "parJoint";
	public static final String SFC_LINK_SFC = "linkSFC";
	public static final String SFC_CONV_ERROR = "convError";
	public static final String SFC_JUMP_SFC = "jumpSFC";
	public static final String SFC_RELATIVE_POS = "relativePos";

	/**
	 * Returns the a boolean to know if the string passed in parameter is a ADaM-IECJ object
	 * 
	 * @param name
	 *            a String
	 * @return true if String is a ADaM-IECJ object, false if it is not.
	 */
	public static boolean isObject(String name) {
		// Scans LD_OBJECT and then LL984_OBJECT with case-sensitive equals and returns on the
		// first match. For example, "coilLL984" fails the first loop and matches in the second,
		// giving true, while "Coil" gives false. A null name throws NullPointerException, because
		// equals is called on it.
		for (int i = 0; i < LD_OBJECT.length; i++) {
			if (name.equals(LD_OBJECT[i])) {
				return true;
			}
		}
		for (int i = 0; i < LL984_OBJECT.length; i++) {
			if (name.equals(LL984_OBJECT[i])) {
				return true;
			}
		}
		// Reached only when neither list contains the name.
		return false;
	}

	public static boolean isVLink(String name) {
		// The call is made on the constant, so a null name yields false instead of throwing, and
		// "vlink" or "VLINK" yields true.
		return VLINK.equalsIgnoreCase(name);
	}
	
}
