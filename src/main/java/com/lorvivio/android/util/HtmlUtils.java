package com.lorvivio.android.util;

import android.text.Html;

/**
 * Text taken out of HTML, and the scripts the item readers run in their web views.
 */
public class HtmlUtils {

	/**
	 * The text of the HTML, with entities decoded and images left out.
	 */
	public static String stripTags(String html) {
		return Html.fromHtml(html).toString().replace('\uFFFC', ' ');
	}

	/**
	 * Runs of white space as one blank.
	 */
	public static String stripWhitespaces(String text) {
		return text.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Fits the images to the screen width, or gives them their own width again. On a web page all
	 * images are changed, in the feed view those of the item's content.
	 */
	public static String getImageFitJs(boolean fit, boolean isWebPage) {
		String images = isWebPage ? "document.images" : "(document.getElementById('item_content')||document).getElementsByTagName('img')";
		return "javascript:(function(){var a=" + images + ";for(var i=0;i<a.length;i++){a[i].style.maxWidth='" + (fit ? "100%" : "")
				+ "';a[i].style.height='" + (fit ? "auto" : "") + "';}})()";
	}

	/**
	 * Shows the title and alt text of the image with this address through the page's backdoor.
	 */
	public static String getImageTitleJs(String imageUrl) {
		return "javascript:(function(){var a=document.images;for(var i=0;i<a.length;i++){if(a[i].src=='" + imageUrl.replace("'", "\\'")
				+ "'){window.backdoor.showCaption(a[i].title||'',a[i].alt||'');return;}}})()";
	}

	/**
	 * Light text on black (night mode), or the page's own colours.
	 */
	public static String getInverseJs(boolean inverse) {
		return "javascript:(function(){var b=document.body;b.className='" + (inverse ? "dark" : "") + "';b.style.background='"
				+ (inverse ? "#000" : "") + "';b.style.color='" + (inverse ? "#f9f9f9" : "") + "';})()";
	}

	/**
	 * Keeps only the page's main text: the element that holds the most paragraph text, with its
	 * title above it.
	 */
	public static String getReadabilityJs() {
		return "javascript:(function(){var p=document.getElementsByTagName('p'),best=null;"
				+ "for(var i=0;i<p.length;i++){var e=p[i].parentNode;e.r=(e.r||0)+p[i].textContent.length;if(!best||e.r>best.r)best=e;}"
				+ "if(best)document.body.innerHTML='<div id=\"readability\" style=\"margin:20px\"><h1>'+document.title+'</h1>'"
				+ "+best.innerHTML+'</div>';})()";
	}
}
