/*
 * Holds one summary entry: the labels of its enclosing groups, its own label and page, and which
 * nesting levels were open.
 */
package fr.alnelin.catalog;

public class SpecialObject {
	String lib;
	String libGrp1;
    String libGrp2;
    String libGrp3;
    String libGrp4;
    String libGrp5;
    String page;
    Boolean inGrp1 = false;
    Boolean inGrp2 = false;
    Boolean inGrp3 = false;
    Boolean inGrp4 = false;
    Boolean inGrp5 = false;
    Boolean ingoto = false;
    }
