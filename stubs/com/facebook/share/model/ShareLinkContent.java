// Stand-in for the Facebook SDK's link content to share.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
	private final String contentTitle;
	private final Uri contentUrl;
	private final String contentDescription;

	ShareLinkContent(Builder builder) {
		contentTitle = builder.contentTitle;
		contentUrl = builder.contentUrl;
		contentDescription = builder.contentDescription;
	}

	public String getContentTitle() {
		return contentTitle;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public static class Builder {
		String contentTitle;
		Uri contentUrl;
		String contentDescription;

		public Builder setContentTitle(String contentTitle) {
			this.contentTitle = contentTitle;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			this.contentDescription = contentDescription;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
