/*
 * SAX handler that flattens a summary XML of nested grp elements and goto links into the static
 * tree list. It adds one SpecialObject each time a grp at depth two to five or a goto opens. The
 * static getListe methods then filter that list by ancestor labels to build the entries of one
 * menu level: labels for subgroups and "label//page" strings for links. All lists are static, so
 * every handler instance and every parse share them, and startDocument clears only listGrp2.
 */
package fr.alnelin.catalog;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SummaryHandler extends DefaultHandler {
   static 	 List<SpecialObject> tree = new ArrayList<SpecialObject>();
   SpecialObject obj;
   static 	 ArrayList<String> listGrp2 = new ArrayList<String>();
   static 	 ArrayList<String> listGrp3 = new ArrayList<String>();
   static 	 ArrayList<String> listGrp4 = new ArrayList<String>();
   static 	 ArrayList<String> listGrp5 = new ArrayList<String>();
   static 	 ArrayList<String> listGrp6 = new ArrayList<String>();
	private boolean grp1 = false;
	private boolean grp2 = false;
	private boolean grp3 = false;
	private boolean grp4 = false;
	private boolean grp5 = false;
	private boolean linegoto = false;

    private String libgrp2= "";
    private String  libgrp3= "";
    private String  libgrp4= "";
    private String  libgrp5= "";
    private String  libgrp6= "";
    private String  page= "";
    private String  img= "";

	private StringBuilder content;   
	   
	//Lors du lancement du parsing
	   @Override
	   public void startDocument() throws SAXException {
		   content = new StringBuilder();
		   listGrp2.clear();
		   
	   }
	   
	 //Lors de la fin du parsing
	   @Override
	   public void endDocument() throws SAXException {
	   }   

	 //Lors du lancement du parsing d'un tag
	   @Override
	   public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
	      // Depth is tracked by the first flag not yet set. The outermost grp only sets grp1 and
	      // adds no entry, and a grp nested deeper than five levels changes nothing.
	      if (localName.equals("grp")) {
	    	  if(!grp1) {
	    		  grp1 = true;
	    	  }
	    	  else if(!grp2) {
	    		  grp2 = true;
	    		  libgrp2 = atts.getValue("lib");
	    		  createTreeObject();
	    		  listGrp2.add(	libgrp2);
	    	  }
	    	  else if(!grp3) {
	    		  grp3 = true;
	    		  libgrp3 = atts.getValue("lib");
                  createTreeObject();
  	    	  }
	    	  else if(!grp4) {
	    		  grp4 = true;
	    		  libgrp4 = atts.getValue("lib");
	    		  createTreeObject();
	    	  }
	    	  else if(!grp5) {
	    		  grp5 = true;
	    		  libgrp5 = atts.getValue("lib");
	    		  createTreeObject();
	    	  } 
	    	 
	      } else if (localName.equals("goto")) {
	    	  linegoto = true;
	    	  libgrp6 = atts.getValue("lib");
	    	  page = atts.getValue("page");
	    	  img = atts.getValue("img");
	    	  createTreeObject();
	    	  // A goto placed directly in the outermost grp becomes a top-level menu item
	    	  // "lib//page//img" next to the level-two labels.
	    	  if(grp1 && !grp2) {
	    		  listGrp2.add(libgrp6+"//"+page+"//"+img);
	    	  }
	    	  
	      }
	   
	   }
	   
	 //Lors de la fin du parsing d'un tag
	   @Override
	   public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		   // Closing a grp clears the deepest flag still set together with its label, in the
		   // reverse of the order used in startElement.
		   if (localName.equals("grp")) {
		    	  if(grp5) {
		    		  grp5 = false;
		    		 libgrp5 = "";
		    	  }
		    	  else if(grp4) {
		    		  grp4 = false;
		    		  libgrp4 = ""; 
		    	  }
		    	  else if(grp3) {
		    	  grp3 = false;
		    	  libgrp3 = "";
	  	    	  }
		    	  else if(grp2) {
		    		  grp2 = false;
		    		  libgrp2 = "";
		    	  }
		    	  else if(grp1) {
		    		  grp1 = false;
		    	  }
		      } else  if (localName.equals("goto")) {
		    	  if(linegoto) {
		    		  linegoto = false;
		    		  libgrp6 = ""; 
		    		  page = "";
		    	  }
		    	  
		      }
	   }
	   
	//récupération du contenu d'un tag goto
	   @Override
	   public void characters(char[] ch, int start, int length) {
	      if(linegoto)  content.append(ch, start, length);
	   }

	public static List<SpecialObject> getListe() {

		return tree;
	}

	/**
	 * Copies the current flags and labels, so each entry records its full path. For example, a
	 * goto x on page 3 inside groups A then B stores libGrp2 A, libGrp3 B, lib x and page 3, while
	 * libGrp1 is always "".
	 */
	public void createTreeObject() {
		obj = new SpecialObject();
		obj.inGrp1 = grp1;
		obj.inGrp2 = grp2;
		obj.inGrp3 = grp3;
		obj.inGrp4 = grp4;
		obj.inGrp5 = grp5;
		obj.libGrp1 = "";
		obj.libGrp2 = libgrp2;
		obj.libGrp3 = libgrp3;
        obj.libGrp4 = libgrp4;
        obj.libGrp5 = libgrp5;
		obj.lib = libgrp6;
	    obj.page = page;
        obj.ingoto  = linegoto;
        
		tree.add(obj);
	}
	
	public static ArrayList<String> getListeGrp2(){
		return  listGrp2;
	}

	public static ArrayList<String> getListeGrp3(String categ2){
		listGrp3.clear();
		String sant = "a";
		  for (int i = 0; i < tree.size(); i++) {
              String  s  = (tree.get(i)).libGrp3;
			  // Labels are compared by reference, so categ2 must be the same String object taken
			  // from getListeGrp2, and the empty checks match the "" literal the labels are reset
			  // to. sant drops consecutive repeats: entries (A, ""), (A, B), (A, B, goto x), (A,
			  // "", goto y) give [B, "y//page"].
			  if (tree.get(i).libGrp2==categ2 && (s !=  sant)   ) {
				   if(s != "") {
					   listGrp3.add(s);
					   sant =s;
				   }
				   else   if(tree.get(i).lib != ""   ) {
					   listGrp3.add(tree.get(i).lib+"//"+tree.get(i).page);
					   sant = tree.get(i).lib+"//"+tree.get(i).page;
				   }
			    } 
		  }   			
		return listGrp3;
	}
	
	public static ArrayList<String> getListeGrp4(String categ2,String categ3){
		listGrp4.clear();
		String sant = "a";
		  for (int i = 0; i < tree.size(); i++) {
              String  s = tree.get(i).libGrp4;
			  // Same filtering one level down: each subgroup label of categ3 appears once per run,
			  // plus the links placed directly in categ3.
			  if (tree.get(i).libGrp2==categ2 && tree.get(i).libGrp3==categ3 && (s !=  sant) ) {
				   if(s != "") {
					   listGrp4.add(s);
					   sant =s;
				   }
				   else    if(tree.get(i).lib != ""){
					   listGrp4.add(tree.get(i).lib+"//"+tree.get(i).page);
					   sant = tree.get(i).lib+"//"+tree.get(i).page;
				   }
			    } 
		  }   	
		return listGrp4;
	}
	
	public static ArrayList<String> getListeGrp5(String categ2,String categ3,String categ4){
		listGrp5.clear();
		String sant = "a";
		  for (int i = 0; i < tree.size(); i++) {
              String  s = tree.get(i).libGrp5;
			  // Same filtering for level five, keyed by the three enclosing labels.
			  if (tree.get(i).libGrp2==categ2 && tree.get(i).libGrp3==categ3 && tree.get(i).libGrp4==categ4  && (s !=  sant) ){
				   if(s != "") {
					   listGrp5.add(s);
					   sant =s;
				   }
				   else  if(tree.get(i).lib != ""){
					   listGrp5.add(tree.get(i).lib+"//"+tree.get(i).page);
					   sant = tree.get(i).lib+"//"+tree.get(i).page;
				   } 
			    } 
		  }   	
		return listGrp5;
	}
	
	
	public static ArrayList<String> getListeGrp6(String categ2,String categ3,String categ4,String categ5){
		listGrp6.clear();
		  for (int i = 0; i < tree.size(); i++) {
              String   s  = tree.get(i).lib;
			  // Returns every link under the four labels, with no repeat check; group entries are
			  // left out because their lib is empty.
			  if (tree.get(i).libGrp2==categ2 && tree.get(i).libGrp3==categ3 && tree.get(i).libGrp4==categ4  && tree.get(i).libGrp5==categ5 && s != "" ) {
                
				listGrp6.add(s+"//"+tree.get(i).page );
			    } 
		  }   	
		return listGrp6;
	}	
}
