/*
 * Serializable holder for a list of Category objects plus a separate item count; the constructor
 * starts with a count of zero and an empty ArrayList, and addToCategs appends without touching the
 * count.
 */
package fr.alnelin.video;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Categories implements Serializable {
	private static final long serialVersionUID = 1L;
	int nrItems;
	List<Category> categs;
	
    Categories() {   
    	setNrItems(0);
    	setCategs(new ArrayList<Category>());
    }

	public int getNrItems() {
		return nrItems;
	}

	public void setNrItems(int nrItems) {
		this.nrItems = nrItems;
	}

	public 	List<Category> getCategs() {
		return categs;
	}

	public void setCategs(List<Category> categs) {
		this.categs = categs;
	}
	public void addToCategs(Category c){
		categs.add(c);
	}
    
    
}
