/*
 * Serializable group of Category objects with a cache delay and an image type kept as strings,
 * plus a list of distinct category names used to build a filter choice list. Categories are added
 * to the group and, separately, to the filter list, which skips names already present;
 * getFilterCategs then turns those names into an array headed by "Toutes".
 */
package fr.alnelin.video;

import fr.alnelin.utils.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoryGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	int nrItems; 
	String cacheDelay; 
	String image_type;
	List<Category> categoriesList;
	List<String> filterCategs; 
	String [] filterCategsStringArray;
	
    /**
     * Starts with a count of zero, empty strings and empty lists, so the add methods can be called
     * right away.
     */
    CategoryGroup() {   
    	setNrItems(0);
    	setCacheDelay("");
    	setImage_type("");
    	
    	categoriesList = new ArrayList<Category>();
    	filterCategs = new ArrayList<String>();
    }

	public int getNrItems() {
		return nrItems;
	}

	public void setNrItems(int nrItems) {
		this.nrItems = nrItems;
	}

	public String getCacheDelay() {
		return cacheDelay;
	}

	public void setCacheDelay(String cacheDelay) {
		this.cacheDelay = cacheDelay;
	}

	public String getImage_type() {
		return image_type;
	}

	public void setImage_type(String image_type) {
		this.image_type = image_type;
	}

	public 	List<Category> getCategoriesList() {
		return categoriesList;
	}

	public void setCategoriesList(List<Category> categoriesList) {
		this.categoriesList = categoriesList;
	}
	
	public void addCategoryToList(Category c) {
		categoriesList.add(c);
	}
		
	/**
	 * Rebuilds the array on every call, growing it one slot at a time: names "A" and "B" give
	 * ["Toutes", "A", "B"], and an empty list gives just ["Toutes"].
	 */
	public String [] getFilterCategs() {
		 filterCategsStringArray = new String[0];
		 filterCategsStringArray = append(filterCategsStringArray, "Toutes");
		 for(String s : filterCategs) {
			 LogUtils.LOGD("CategoryGroup", "add " + s);
			 filterCategsStringArray = append(filterCategsStringArray, s);
			}
		return filterCategsStringArray;
	}

	public void setFilterCategs(List<String> filterCategs) {
		this.filterCategs = filterCategs;
	}
	
	/**
	 * Compares by the category name string, so two categories with the same name add one entry,
	 * kept in first-seen order.
	 */
	public void addCategoryToFilterList(Category c) {
		if (!filterCategs.contains(c.getCategory()))
			filterCategs.add(c.getCategory());
	}

	static String[] append(String[] arr, String element) {
	    int N = arr.length;
	    arr = Arrays.copyOf(arr, N + 1);
	    arr[N] = element;
	    return arr;
	}
}
