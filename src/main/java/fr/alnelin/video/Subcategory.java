package fr.alnelin.video;

import java.io.Serializable;

/**
 * One video of a player page: its title, file name, extension and the full link built from them.
 */
public class Subcategory implements Serializable {
	private static final long serialVersionUID = 1L;
	String title;
	String video_name;
	String video_type;
	String video_link;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getVideo_name() {
		return video_name;
	}

	public void setVideo_name(String video_name) {
		this.video_name = video_name;
	}

	public String getVideo_type() {
		return video_type;
	}

	public void setVideo_type(String video_type) {
		this.video_type = video_type;
	}

	public String getVideo_link() {
		return video_link;
	}

	public void setVideo_link(String video_link) {
		this.video_link = video_link;
	}
}
