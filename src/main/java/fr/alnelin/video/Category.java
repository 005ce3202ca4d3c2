package fr.alnelin.video;

import java.io.Serializable;

/**
 * One item of a video XML: a category of the categories list, or a video group of a category
 * (with its subtitle, filter category, second title and video extension).
 */
public class Category implements Serializable {
	private static final long serialVersionUID = 1L;
	int id;
	String image_name;
	String link_to_category_list;
	String title;
	String subtitle;
	String category;
	String titleM;
	String video_extension;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImage_name() {
		return image_name;
	}

	public void setImage_name(String image_name) {
		this.image_name = image_name;
	}

	public String getLink_to_category_list() {
		return link_to_category_list;
	}

	public void setLink_to_category_list(String link_to_category_list) {
		this.link_to_category_list = link_to_category_list;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTitleM() {
		return titleM;
	}

	public void setTitleM(String titleM) {
		this.titleM = titleM;
	}

	public void setVideo_extension(String video_extension) {
		this.video_extension = video_extension;
	}
}
