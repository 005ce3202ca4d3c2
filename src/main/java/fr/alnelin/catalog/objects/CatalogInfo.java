package fr.alnelin.catalog.objects;

import java.util.Map;

/**
 * What the catalog description (main_mobile.xml) tells: the attributes of its root element. The
 * summary, index, getText and page-text paths are relative to the catalog's url (ktaUrl).
 */
public class CatalogInfo {

	private final String catalogDesc;
	private final String ktaUrl;
	private final Map<String, String> attrs;

	public CatalogInfo(String catalogDesc, String ktaUrl, Map<String, String> attrs) {
		this.catalogDesc = catalogDesc;
		this.ktaUrl = ktaUrl;
		this.attrs = attrs;
	}

	private String get(String name) {
		String value = attrs.get(name);
		return value != null ? value : "";
	}

	private int getInt(String name) {
		String value = attrs.get(name);
		return value != null ? Integer.parseInt(value.trim()) : 0;
	}

	/** The catalog's folder name under the external files dir. */
	public String getCatalogDesc() {
		return catalogDesc;
	}

	public String getCatalogName() {
		return get("name");
	}

	public int getPagesNr() {
		return getInt("pagesNr");
	}

	public int getFirstPage() {
		return getInt("firstPage");
	}

	/** File number of page 0: page i is the image String.format("%04d", offset + i). */
	public int getOffset() {
		return getInt("offset");
	}

	/** 1 portrait, 2 landscape. */
	public int getOrientation() {
		return getInt("orientation");
	}

	public int getMarginTop() {
		return getInt("marginTop");
	}

	public int getMarginLeft() {
		return getInt("marginLeft");
	}

	public int getMarginDiapo() {
		return getInt("marginDiapo");
	}

	/** Thumbnail size, "width|height". */
	public String getDiaporamaSize() {
		return get("diaporamaSize");
	}

	public int getSummaryRowWithoutImageSize() {
		return getInt("summaryRowHeight");
	}

	public String getImgExtension() {
		return get("imgExtension");
	}

	public String getImgDiapoExtension() {
		return get("imgDiapoExtension");
	}

	/** "y": every page image is downloaded in the background. */
	public String getDwndAll() {
		return get("dwndAll");
	}

	public String getKtaUrl() {
		return ktaUrl;
	}

	/** Folder of the page images, under ktaUrl. */
	public String getDataUrl() {
		return get("dataUrl");
	}

	/** Prefix of hotspot links starting with "/". */
	public String getKtaRoot() {
		return get("ktaRoot");
	}

	/** Prefix of the other relative hotspot links. */
	public String getNu() {
		return get("nu");
	}

	public String getUrlSummary() {
		return ktaUrl + get("summary");
	}

	public String getUrlIndex() {
		return ktaUrl + get("index");
	}

	/** File name of the index in the catalog folder. */
	public String getIndexName() {
		String index = get("index");
		return index.substring(index.lastIndexOf('/') + 1);
	}

	public String getUrlGetTextFile() {
		return ktaUrl + get("getText");
	}

	/** Folder of the page texts (NNNN.txt). */
	public String getUrlPdfTextContent() {
		return ktaUrl + get("pageTexts");
	}
}
