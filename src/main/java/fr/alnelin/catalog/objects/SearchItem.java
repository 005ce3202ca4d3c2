package fr.alnelin.catalog.objects;

import java.util.ArrayList;

/**
 * A word of the catalog index: the pages it is on ("12,14", file numbers), its plural, and the
 * catalog's first page, page count and offset.
 */
public class SearchItem {

	private String word;
	private String pages;
	private String wordPl;
	private int firstPage;
	private int pagesNr;
	private int offset;

	public SearchItem() {
	}

	public SearchItem(String word, String pages, String wordPl, int firstPage, int pagesNr, int offset) {
		this.word = word;
		this.pages = pages;
		this.wordPl = wordPl;
		this.firstPage = firstPage;
		this.pagesNr = pagesNr;
		this.offset = offset;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getPages() {
		return pages;
	}

	public void setPages(String pages) {
		this.pages = pages;
	}

	public String getWordPl() {
		return wordPl;
	}

	public void setWordPl(String wordPl) {
		this.wordPl = wordPl;
	}

	public int getFirstPage() {
		return firstPage;
	}

	public void setFirstPage(int firstPage) {
		this.firstPage = firstPage;
	}

	public int getPagesNr() {
		return pagesNr;
	}

	public void setPagesNr(int pagesNr) {
		this.pagesNr = pagesNr;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public ArrayList<Integer> getPagesSeparated() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (pages != null) {
			for (String page : pages.split(",")) {
				if (page.trim().length() > 0) {
					list.add(Integer.parseInt(page.trim()));
				}
			}
		}
		return list;
	}

	/** The pages as numbered in the catalog (file number minus offset). */
	public ArrayList<Integer> getPagesSeparatedMinusOffset() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (Integer page : getPagesSeparated()) {
			list.add(page - offset);
		}
		return list;
	}
}
