/*
 * Parses a feed document string with Jsoup's XML parser and stores one Entry per feed item through
 * DatabaseHelper. The string can be taken as is or read from a JSON wrapper. parseXml picks the
 * format: RSS channel items first, then Atom feed entries, then RDF items. RSS and RDF share
 * parseItemElement, while Atom uses parseEntryElement. Both loops reparse each item on its own,
 * read fields only from its direct children with fallbacks, normalise the content through
 * FeedParserHelper, then call insertEntryIntoDatabase. Entries processed before an exception have
 * already been handed to the database, even though parseXml then returns false.
 */
package feed.reader.app.parser;

import android.text.TextUtils;

import feed.reader.app.MyApplication;
import feed.reader.app.database.Category;
import feed.reader.app.database.DatabaseHelper;
import feed.reader.app.database.Entry;
import feed.reader.app.utils.MyDateUtils;

import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import timber.log.Timber;

public class FeedParser {

	/**
	 * Returns false without parsing when feedId is below 1 or the input is null or empty. It also
	 * returns false when no known container is found, or when any exception escapes, including a
	 * JSON lookup failure or a database error raised inside the loops.
	 */
	public boolean parseXml(int feedId, String xml, boolean isJSON) {
		boolean success = false;
		try {
			if (feedId >= 1 && !TextUtils.isEmpty(xml)) {

				String mXmlString;
				// The JSON form must be an object holding responseData.xmlString; if either key is
				// missing, a JSONException is thrown and caught below.
				if (isJSON)
					mXmlString = new JSONObject(xml).getJSONObject("responseData").getString("xmlString");
				else
					mXmlString = xml;

				Document mDocXml = Jsoup.parse(mXmlString, "", Parser.xmlParser());
				// The ns|tag selector syntax matches prefixed names such as dc:date. Because
				// channel items are checked first, a document holding both RSS items and Atom
				// entries is parsed as RSS only.
				Elements mItems = mDocXml.select("channel").select("item");
				Elements mEntries = mDocXml.select("feed").select("entry");
				Elements mItemsRDF = mDocXml.select("rdf|rdf").select("item");

				if (mItems.size() > 0) {
					parseItemElement(feedId, mItems);
					success = true;

				} else if (mEntries.size() > 0) {
					parseEntryElement(feedId, mEntries);
					success = true;

				} else if (mItemsRDF.size() > 0) {
					parseItemElement(feedId, mItemsRDF);
					success = true;

				} else {
					success = false;
					Timber.e("parseXmlFromGoogle(1) error= items, entries and items_RDF not found. feedId= %s", feedId);
				}
			}

		} catch (Exception ex) {
			success = false;
			Timber.e("parseXmlFromGoogle(2) error= %s", ex.getMessage());
		}

		return success;
	}

	private void parseItemElement(int feedId, Elements items) throws Exception {

		for (Element item : items) {

			// Reparsing the item's own markup limits each select to this item. The parent-tag
			// checks below then skip same-named elements nested deeper, such as a title inside a
			// child element, so only direct children of the item are read.
			Document mDocInner = Jsoup.parse(item.outerHtml(), "", Parser.xmlParser());
			Elements itemsInner;

			//Title
			String mTitle = "";
			itemsInner = mDocInner.select("title");
			for (Element eTitle : itemsInner) {

				if (eTitle != null)
					if (eTitle.parent().tagName().equals(item.tagName())) {
						mTitle = eTitle.text();
						break;
					}

			}

			if (TextUtils.isEmpty(mTitle)) mTitle = "";

			//Publish
			String mDcDate = "";
			for (Element eDcDate : mDocInner.select("dc|date")) {

				if (eDcDate != null)
					if (eDcDate.parent().tagName().equals(item.tagName())) {
						mDcDate = eDcDate.text();
						break;
					}
			}

			String mPubDate = "";
			for (Element ePubDate : mDocInner.select("pubDate")) {

				if (ePubDate != null)
					if (ePubDate.parent().tagName().equals(item.tagName())) {
						mPubDate = ePubDate.text();
						break;
					}
			}

			// pubDate takes priority over dc:date. The chosen text is reformatted by MyDateUtils,
			// and if that throws or returns empty, the raw text is kept.
			if (TextUtils.isEmpty(mPubDate))
				mPubDate = mDcDate;

			if (!TextUtils.isEmpty(mPubDate)) {

				String mNewDate = "";
				try {
					mNewDate = MyDateUtils.parseAndFormatTimestamp(mPubDate);
				} catch (Exception e) {
					Timber.e("parseItemElement() error= %s", e.getMessage());
				}

				if (!TextUtils.isEmpty(mNewDate))
					mPubDate = mNewDate;
			}

			//Author
			String mAuthor = "";
			for (Element eAuthor : mDocInner.select("author")) {

				if (eAuthor != null)
					if (eAuthor.parent().tagName().equals(item.tagName())) {
						mAuthor = eAuthor.text();
						break;
					}

			}

			String mDcCreator = "";
			for (Element eDcCreator : mDocInner.select("dc|creator")) {

				if (eDcCreator != null)
					if (eDcCreator.parent().tagName().equals(item.tagName())) {
						mDcCreator = eDcCreator.text();
						break;
					}

			}

			// dc:creator takes priority over author, and an item with neither gets an empty author
			// string.
			if (TextUtils.isEmpty(mDcCreator))
				mDcCreator = mAuthor;

			if (TextUtils.isEmpty(mDcCreator))
				mDcCreator = ""; /* NULL AUTHOR */

			//Link
			String mLink = "";
			for (Element eLink : mDocInner.select("link")) {

				if (eLink != null)
					if (eLink.parent().tagName().equals(item.tagName())) {
						mLink = eLink.text();
						break;
					}

			}

			if (TextUtils.isEmpty(mLink)) {
				// This fallback is not limited to direct children, and text() joins the text of
				// every matching element with spaces.
				mLink = mDocInner.select("feedburner|origLink").text();

				if (TextUtils.isEmpty(mLink)) {
					itemsInner = mDocInner.select("guid");

					try {
						// The guid text is used only if the whole string looks like an http or
						// https URL: host-like characters, a dot, then 2 to 5 letters or slashes.
						// A guid such as "tag:123" fails the match and leaves the link empty.
						if (itemsInner.text().matches("^http(s{0,1})://[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*")) {
							mLink = itemsInner.text();
						}

					} catch (Exception ex) {
						/* MATCHING PROBLEM */
					}
				}

			}

			//Description + Content
			String mDescription = "";
			for (Element eDescription : mDocInner.select("description")) {

				if (eDescription != null)
					if (eDescription.parent().tagName().equals(item.tagName())) {
						mDescription = eDescription.text();
						break;
					}

			}

			String mContent = "";
			// content:encoded takes priority over description. text() returns the element's
			// character data, so escaped or CDATA HTML comes back as markup that parseDocHTML
			// parses later.
			for (Element eContent : mDocInner.select("content|encoded")) {
				if (eContent != null)
					if (eContent.parent().tagName().equals(item.tagName())) {
						mContent = eContent.text();
						break;
					}
			}

			if (TextUtils.isEmpty(mContent))
				mContent = mDescription;

			//Category Id (local)
			int categoryId = feedId;

			// The category defaults to feedId. Each non-empty direct-child category is compared
			// case-insensitively with every stored category's original name. Because this outer
			// loop never breaks, the last matching category element wins, and the category table
			// is queried again for each such element.
			for (Element eCategory : mDocInner.select("category")) {

				if (eCategory != null)
					if (!TextUtils.isEmpty(eCategory.text()))
						if (eCategory.parent().tagName().equals(item.tagName())) {
							DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
							List<Category> categoryList = dh.getCategories("SELECT * FROM category");

							if (categoryList != null)
								if (!categoryList.isEmpty()) {
									for (Category category : categoryList) {
										if (eCategory.text().equalsIgnoreCase(category.getOriginalName())) {
											categoryId = category.getId();
											break;
										}
									}
								}
						}

			}

			//Podcast
			try {
				// Podcast markup is appended to the content before it is parsed as HTML, so it
				// takes part in the image search below. Any failure here leaves the content
				// unchanged.
				mContent += FeedParserHelper.getPodCasts(mDocInner);
			} catch (Exception e) {
				/* PODCAST FAILED */
			}

			//Image
			Document contentDoc = FeedParserHelper.parseDocHTML(mContent);
			// The stored content becomes the body HTML of the reparsed document rather than the
			// raw feed text.
			mContent = contentDoc.body().html();

			Elements images = contentDoc.body().select("img");
			String imageSrc = FeedParserHelper.imageParser(images, mLink);

			if (TextUtils.isEmpty(imageSrc)) {
				try {
					// When no usable img was found in the content, an image is looked for in the
					// item XML. If one is found, an image tag for it is prepended so the stored
					// content shows it.
					imageSrc = FeedParserHelper.getImageFromRssAtomXml(mDocInner);

					if (!TextUtils.isEmpty(imageSrc)) {
						mContent = FeedParserHelper.imageTag(imageSrc) + mContent;
					}
				} catch (Exception ex) {
					/* GET IMAGE FROM XML FAILED */
				}
			}

			// Constructor order is category, feed, title, author, date, link, image, content. The
			// date is either the reformatted value or the raw text.
			Entry mEntry = new Entry(categoryId, feedId, mTitle, mDcCreator, mPubDate, mLink, imageSrc, mContent);

			insertEntryIntoDatabase(mEntry);
		}
	}

	/**
	 * Atom counterpart of parseItemElement that follows the same steps. It differs in the date,
	 * author, link and category sources it reads.
	 */
	private void parseEntryElement(int feedId, Elements entries) throws Exception {

		for (Element entry : entries) {

			Document docInner = Jsoup.parse(entry.outerHtml(), "", Parser.xmlParser());
			Elements itemsInner;

			//Title
			String mTitle = "";
			itemsInner = docInner.select("title");
			for (Element eTitle : itemsInner) {

				if (eTitle != null)
					if (eTitle.parent().tagName().equals(entry.tagName())) {
						mTitle = eTitle.text();
						break;
					}
			}

			if (TextUtils.isEmpty(mTitle)) mTitle = "";

			//Publish
			String mPublished = "";
			for (Element ePublished : docInner.select("published")) {

				if (ePublished != null)
					if (ePublished.parent().tagName().equals(entry.tagName())) {
						mPublished = ePublished.text();
						break;
					}

			}

			String mUpdated = "";
			for (Element eUpdated : docInner.select("updated")) {

				if (eUpdated != null)
					if (eUpdated.parent().tagName().equals(entry.tagName())) {
						mUpdated = eUpdated.text();
						break;
					}

			}

			// updated takes priority over published, with the same reformat-or-keep-raw rule as
			// for RSS dates.
			if (TextUtils.isEmpty(mUpdated))
				mUpdated = mPublished;

			if (!TextUtils.isEmpty(mUpdated)) {

				String mNewDate = "";
				try {
					mNewDate = MyDateUtils.parseAndFormatTimestamp(mUpdated);
				} catch (Exception ignored) {
				}

				if (!TextUtils.isEmpty(mNewDate))
					mUpdated = mNewDate;
			}

			//Author
			String mAuthor = docInner.select("author").select("name").text();
			if (TextUtils.isEmpty(mAuthor))
				mAuthor = ""; /* NULL AUTHOR */

			//Link
			String mLink = "";
			// The alternate link's href is used first. The fallbacks are a feedburner:origLink
			// text, then an id whose whole text matches the URL pattern, then the first link
			// element of any rel that has an href.
			for (Element eLink : docInner.select("link[rel=alternate]")) {
				if (eLink != null)
					if (eLink.parent().tagName().equals(entry.tagName())) {
						mLink = eLink.attr("href");
						break;
					}
			}

			if (TextUtils.isEmpty(mLink)) {

				mLink = docInner.select("feedburner|origLink").text();

				if (TextUtils.isEmpty(mLink)) {
					itemsInner = docInner.select("id");

					try {
						if (itemsInner.text().matches("^http(s{0,1})://[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*")) {
							mLink = itemsInner.text();
						}
					} catch (Exception ignored) {
					}

					if (TextUtils.isEmpty(mLink)) {
						itemsInner = docInner.select("link");

						mLink = itemsInner.attr("href");
					}
				}

			}

			//Summary + Content
			String mSummary = "";
			for (Element eSummary : docInner.select("summary")) {
				if (eSummary != null)
					if (eSummary.parent().tagName().equals(entry.tagName())) {
						mSummary = eSummary.text();
						break;
					}
			}

			String mContent = "";
			// content takes priority over summary.
			for (Element eContent : docInner.select("content")) {
				if (eContent != null)
					if (eContent.parent().tagName().equals(entry.tagName())) {
						mContent = eContent.text();
						break;
					}
			}

			if (TextUtils.isEmpty(mContent))
				mContent = mSummary;

			//Category Id (local)
			int categoryId = feedId;

			for (Element eCategory : docInner.select("category")) {

				if (eCategory != null)
					if (!TextUtils.isEmpty(eCategory.attr("term")))
						if (eCategory.parent().tagName().equals(entry.tagName())) {
							DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
							List<Category> categoryList = dh.getCategories("SELECT * FROM category");

							if (categoryList != null)
								if (!categoryList.isEmpty()) {
									for (Category category : categoryList) {
										if (eCategory.attr("term").equalsIgnoreCase(category.getOriginalName())) {
											categoryId = category.getId();
											break;
										}
									}
								}
						}
			}

			//Podcast
			try {
				mContent += FeedParserHelper.getPodCasts(docInner);
			} catch (Exception ex) {
				/* PODCAST FAILED */
			}

			//Image
			Document contentDoc = FeedParserHelper.parseDocHTML(mContent);
			mContent = contentDoc.body().html();

			Elements images = contentDoc.body().select("img");
			String imageSrc = FeedParserHelper.imageParser(images, mLink);

			if (TextUtils.isEmpty(imageSrc)) {
				try {
					imageSrc = FeedParserHelper.getImageFromRssAtomXml(docInner);

					if (!TextUtils.isEmpty(imageSrc)) {
						mContent = FeedParserHelper.imageTag(imageSrc) + mContent;
					}
				} catch (Exception ignored) {
				}
			}

			Entry mEntry = new Entry(categoryId, feedId, mTitle, mAuthor, mUpdated, mLink, imageSrc, mContent);

			insertEntryIntoDatabase(mEntry);
		}
	}

	private void insertEntryIntoDatabase(Entry entry) {
		// Each entry is inserted on its own through the DatabaseHelper instance obtained from the
		// application context.
		if (entry != null) {
			DatabaseHelper dh = DatabaseHelper.getInstance(MyApplication.getInstance().getContext());
			dh.insertEntry(entry);
		}
	}
}
