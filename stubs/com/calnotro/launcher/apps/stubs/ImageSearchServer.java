package com.calnotro.launcher.apps.stubs;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalvotec.ImageSearchActivity.R;
import com.zalvotec.ImageSearchActivity.search.providers.__YahooImagesPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.AbstractFlickrPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.google.GoogleImagesPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.google.__GoogleCSEImagesPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.iconfinder.IconFinderPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.imgur.ImgurPagedSearch;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the online image-search services the providers call (Flickr REST, Google Custom Search, the Google
 * images AJAX API and the Yahoo search that the app reads in the same shape, Imgur gallery search, IconFinder search)
 * and for the image hosts whose URLs the code builds itself (farmN.staticflickr.com, i.imgur.com), which it answers
 * as the HTTP proxy. It runs on 127.0.0.1 over a folder of image files: a query matches the files whose name without
 * extension holds each of its words, case ignored; pages follow each request's own numbers; sizes are read from the
 * files, and every thumb and image URL of a result serves that file's bytes. Written from the providers' request
 * building and parsing. Use: start(folder), pointSettings(); ... restoreSettings(), stop().
 */
public class ImageSearchServer implements HttpHandler
{
	static final int IMGUR_PER_PAGE = 20;
	static final Pattern FLICKR_IMAGE = Pattern.compile("/\\w+/(\\d+)_([0-9a-f]+)(_[a-z])?\\.\\w+");

	final Set<String> acceptedKeys;
	File folder;
	HttpServer server;
	String baseUrl;
	String[] savedSettings;


	/** A request with a key (API key, client id, search engine id, consumer key) not among these is refused. */
	public ImageSearchServer(String... acceptedKeys)
	{
		this.acceptedKeys = new HashSet<>(Arrays.asList(acceptedKeys));
	}


	/** The keys the app sends: its API key strings, and the consumer key the Yahoo provider names. */
	public static String[] appKeys(Context context)
	{
		return new String[] {context.getString(R.string.flickr_api_key), context.getString(R.string.imgur_client_id), context.getString(R.string.iconfinder_api_key),
				context.getString(R.string.googlecseimages_api_key), context.getString(R.string.googlecseimages_api_search_engine_id), "YOUR_CONSUMER_KEY"};
	}


	/** Serves the image files of the folder; returns the base URL, http://127.0.0.1:port. */
	public String start(File folder) throws IOException
	{
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		return baseUrl;
	}


	public void stop()
	{
		server.stop(0);
	}


	/** Points every provider's URL_BASE and the HTTP proxy setting at this server, keeping their values for restoreSettings. */
	public void pointSettings()
	{
		savedSettings = new String[] {AbstractFlickrPagedSearch.URL_BASE, GoogleImagesPagedSearch.URL_BASE, __GoogleCSEImagesPagedSearch.URL_BASE,
				ImgurPagedSearch.URL_BASE, IconFinderPagedSearch.URL_BASE, __YahooImagesPagedSearch.URL_BASE,
				System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort")};
		AbstractFlickrPagedSearch.URL_BASE = baseUrl + "/services/rest/";
		GoogleImagesPagedSearch.URL_BASE = baseUrl + "/ajax/services/search/images?v=1.0";
		__GoogleCSEImagesPagedSearch.URL_BASE = baseUrl + "/customsearch/v1";
		ImgurPagedSearch.URL_BASE = baseUrl + "/3/gallery/search/viral";
		IconFinderPagedSearch.URL_BASE = baseUrl + "/json/search/";
		__YahooImagesPagedSearch.URL_BASE = baseUrl + "/ysearch/images/";
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}


	public void restoreSettings()
	{
		AbstractFlickrPagedSearch.URL_BASE = savedSettings[0];
		GoogleImagesPagedSearch.URL_BASE = savedSettings[1];
		__GoogleCSEImagesPagedSearch.URL_BASE = savedSettings[2];
		ImgurPagedSearch.URL_BASE = savedSettings[3];
		IconFinderPagedSearch.URL_BASE = savedSettings[4];
		__YahooImagesPagedSearch.URL_BASE = savedSettings[5];
		restoreProperty("http.proxyHost", savedSettings[6]);
		restoreProperty("http.proxyPort", savedSettings[7]);
	}


	static void restoreProperty(String name, String value)
	{
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}


	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		// As the proxy, a request arrives with its absolute URI and the image host in the Host header.
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		List<ImageFile> images = ImageFile.list(folder);
		try
		{
			if (host.matches("farm\\d+\\.staticflickr\\.com"))
				sendImage(exchange, flickrImage(images, path));
			else if (host.equals("i.imgur.com"))
				sendImage(exchange, imgurImage(images, path));
			else if (path.startsWith("/file/"))
				sendImage(exchange, find(images, path.substring("/file/".length(), path.lastIndexOf('.'))));
			else if (path.equals("/services/rest/"))
				sendJson(exchange, flickr(images, query));
			else if (path.equals("/customsearch/v1"))
				sendJson(exchange, customSearch(images, query));
			else if (path.equals("/ajax/services/search/images"))
				sendJson(exchange, ajaxSearch(images, query, "rsz", 4, 8));
			else if (path.equals("/ysearch/images/"))
				sendJson(exchange, yahooSearch(images, query, exchange.getRequestHeaders().getFirst("Authorization")));
			else if (path.startsWith("/3/gallery/search/viral/"))
				sendJson(exchange, imgurSearch(images, query, path, exchange.getRequestHeaders().getFirst("Authorization")));
			else if (path.equals("/json/search/"))
				sendJson(exchange, iconFinderSearch(images, query));
			else
				sendImage(exchange, null); // not found
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}


	void sendJson(HttpExchange exchange, JSONObject json) throws IOException
	{
		// Errors go out with status 200 too, in each service's error shape, so that the parsers read them.
		send(exchange, 200, "application/json", json.toString().getBytes("UTF-8"));
	}


	void sendImage(HttpExchange exchange, ImageFile image) throws IOException
	{
		if (image == null)
			send(exchange, 404, "text/plain", "Not found".getBytes());
		else
			send(exchange, 200, image.mimeType(), Files.readAllBytes(image.file.toPath()));
	}


	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(body);
		}
	}


	String fileUrl(ImageFile image)
	{
		return baseUrl + "/file/" + image.key() + "." + image.extension;
	}


	static ImageFile find(List<ImageFile> images, String key)
	{
		for (ImageFile image : images)
			if (image.key().equals(key))
				return image;
		return null;
	}


	/** The images whose title holds every word of the text, case ignored. */
	static List<ImageFile> matching(List<ImageFile> images, String text)
	{
		List<ImageFile> found = new ArrayList<>();
		for (ImageFile image : images)
		{
			boolean all = true;
			for (String word : text.trim().toLowerCase().split("\\s+"))
				all &= image.title.toLowerCase().contains(word);
			if (all)
				found.add(image);
		}
		return found;
	}


	/** The count items from offset on (fewer at the end, none past it). */
	static List<ImageFile> page(List<ImageFile> images, int offset, int count)
	{
		int from = Math.min(Math.max(offset, 0), images.size());
		return images.subList(from, Math.min(from + Math.max(count, 0), images.size()));
	}


	static int number(Map<String, String> query, String name, int defaultValue)
	{
		return query.containsKey(name) ? Integer.parseInt(query.get(name)) : defaultValue;
	}


	static boolean isEmpty(String value)
	{
		return value == null || value.trim().isEmpty();
	}


// === Flickr: REST API and the farmN.staticflickr.com image host ===

	JSONObject flickr(List<ImageFile> images, Map<String, String> query) throws JSONException, IOException
	{
		if (!acceptedKeys.contains(query.get("api_key")))
			return flickrFail(100, "Invalid API Key (key not accepted)");
		String method = query.get("method");
		List<ImageFile> found;
		if ("flickr.photos.search".equals(method))
		{
			if (isEmpty(query.get("text")))
				return flickrFail(3, "Parameterless searches are not allowed: give the text to search for");
			found = matching(images, query.get("text"));
		}
		else if ("flickr.interestingness.getList".equals(method))
		{
			// Without a date every image is listed; with one, the images last modified on that day (UTC).
			String date = query.get("date");
			if (date == null)
				found = images;
			else
			{
				SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
				dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				found = new ArrayList<>();
				for (ImageFile image : images)
					if (dayFormat.format(new Date(image.file.lastModified())).equals(date))
						found.add(image);
				if (found.isEmpty())
					return flickrFail(1, "No interesting photos are available for that date");
			}
		}
		else
			return flickrFail(112, "Method \"" + method + "\" not found");
		// color_codes: a comma-separated list of colour codes; the images whose colour is one of them
		String colorCodes = query.get("color_codes");
		if (colorCodes != null)
		{
			List<String> codes = Arrays.asList(colorCodes.split(","));
			for (String code : codes)
				if (!code.matches("[0-9a-e]"))
					return flickrFail(3, "Invalid color code: " + code);
			List<ImageFile> colored = new ArrayList<>();
			for (ImageFile image : found)
				if (codes.contains(flickrColorCode(image)))
					colored.add(image);
			found = colored;
		}

		int perPage = number(query, "per_page", 100), page = number(query, "page", 1);
		boolean originalUrl = Arrays.asList(String.valueOf(query.get("extras")).split(",")).contains("url_o");
		JSONArray photos = new JSONArray();
		for (ImageFile image : page(found, (page - 1) * perPage, perPage))
		{
			JSONObject photo = new JSONObject()
					.put("id", String.valueOf(image.crc))
					.put("owner", Files.getOwner(image.file.toPath()).getName())
					.put("secret", image.key())
					.put("server", String.valueOf(image.crc % 10000))
					.put("farm", 1 + image.crc % 9)
					.put("title", image.title);
			// Every size serves the file itself, so the original's size is the one given.
			if (originalUrl)
				photo.put("url_o", flickrImageUrl(image, "_o"))
						.put("width_o", image.width)
						.put("height_o", image.height);
			photos.put(photo);
		}
		return new JSONObject().put("photos", new JSONObject().put("photo", photos)).put("stat", "ok");
	}


	/**
	 * The colour code of an image's average colour: c white, d gray or e black when it has little colour, else by
	 * its hue from red round to pink (0 red, 2 orange, 3 school bus yellow, 4 lemon yellow, 5 green, 6 dark lime
	 * green, 7 cyan, 8 blue, 9 violet, a pink), with 1 for a dark orange and b for a pale pink.
	 */
	static String flickrColorCode(ImageFile image) throws IOException
	{
		BufferedImage pixels = ImageIO.read(image.file);
		long[] sum = new long[3];
		for (int x = 0; x < pixels.getWidth(); x++)
			for (int y = 0; y < pixels.getHeight(); y++)
			{
				int rgb = pixels.getRGB(x, y);
				sum[0] += rgb >> 16 & 255;
				sum[1] += rgb >> 8 & 255;
				sum[2] += rgb & 255;
			}
		long n = (long) pixels.getWidth() * pixels.getHeight();
		float[] hsb = Color.RGBtoHSB((int) (sum[0] / n), (int) (sum[1] / n), (int) (sum[2] / n), null);
		if (hsb[1] < .2f)
			return hsb[2] > .85f ? "c" : hsb[2] > .2f ? "d" : "e";
		int[] hueLimits = {15, 40, 52, 70, 100, 160, 200, 250, 300, 345, 360};
		int i = 0;
		while (hsb[0] * 360 >= hueLimits[i])
			i++;
		char code = "023456789a0".charAt(i);
		return code == '2' && hsb[2] < .6f ? "1" : code == 'a' && hsb[1] < .5f ? "b" : String.valueOf(code);
	}


	static JSONObject flickrFail(int code, String message) throws JSONException
	{
		return new JSONObject().put("stat", "fail").put("code", code).put("message", message);
	}


	static String flickrImageUrl(ImageFile image, String sizeSuffix)
	{
		return "http://farm" + (1 + image.crc % 9) + ".staticflickr.com/" + image.crc % 10000 + "/" + image.crc + "_" + image.key() + sizeSuffix + ".jpg";
	}


	/** /server/id_secret[_x].jpg */
	static ImageFile flickrImage(List<ImageFile> images, String path)
	{
		Matcher m = FLICKR_IMAGE.matcher(path);
		ImageFile image = m.matches() ? find(images, m.group(2)) : null;
		return image != null && String.valueOf(image.crc).equals(m.group(1)) ? image : null;
	}


// === Google Custom Search ===

	JSONObject customSearch(List<ImageFile> images, Map<String, String> query) throws JSONException
	{
		if (!acceptedKeys.contains(query.get("key")))
			return customSearchError(400, "API key not valid");
		if (!acceptedKeys.contains(query.get("cx")))
			return customSearchError(400, "Search engine id (cx) not valid");
		if (isEmpty(query.get("q")))
			return customSearchError(400, "Required parameter: q");
		// start is the 1-based index of the first result; at most 10 results a page.
		int num = number(query, "num", 10), start = number(query, "start", 1);
		if (num < 1 || num > 10 || start < 1)
			return customSearchError(400, "Invalid Value");
		// Only the "items" that the fields parameter asks for; with none, the key is left out.
		JSONArray items = new JSONArray();
		for (ImageFile image : page(matching(images, query.get("q")), start - 1, num))
			items.put(new JSONObject()
					.put("link", fileUrl(image))
					.put("snippet", image.title)
					.put("image", new JSONObject()
							.put("contextLink", fileUrl(image))
							.put("height", image.height)
							.put("width", image.width)
							.put("thumbnailLink", fileUrl(image))
							.put("thumbnailHeight", image.height)
							.put("thumbnailWidth", image.width)));
		return items.length() == 0 ? new JSONObject() : new JSONObject().put("items", items);
	}


	static JSONObject customSearchError(int code, String message) throws JSONException
	{
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}


// === Google images AJAX API, and the Yahoo search read in its shape ===

	JSONObject ajaxSearch(List<ImageFile> images, Map<String, String> query, String countParam, int defaultCount, int maxCount) throws JSONException
	{
		if (isEmpty(query.get("q")))
			return ajaxError(400, "invalid query");
		int count = number(query, countParam, defaultCount), start = number(query, "start", 0);
		if (count < 1 || count > maxCount)
			return ajaxError(400, "invalid result size");
		List<ImageFile> found = matching(images, query.get("q"));
		if (start < 0 || start > 0 && start >= found.size())
			return ajaxError(400, "out of range start");
		JSONArray results = new JSONArray();
		for (ImageFile image : page(found, start, count))
			results.put(new JSONObject()
					.put("width", image.width)
					.put("height", image.height)
					.put("tbWidth", image.width)
					.put("tbHeight", image.height)
					.put("unescapedUrl", fileUrl(image))
					.put("url", fileUrl(image))
					.put("visibleUrl", baseUrl.substring("http://".length()))
					.put("title", image.title)
					.put("titleNoFormatting", image.title)
					.put("originalContextUrl", fileUrl(image))
					.put("content", image.title)
					.put("contentNoFormatting", image.title)
					.put("tbUrl", fileUrl(image)));
		return new JSONObject()
				.put("responseData", new JSONObject().put("results", results))
				.put("responseDetails", JSONObject.NULL)
				.put("responseStatus", 200);
	}


	static JSONObject ajaxError(int status, String details) throws JSONException
	{
		return new JSONObject().put("responseData", JSONObject.NULL).put("responseDetails", details).put("responseStatus", status);
	}


	/** An OAuth-signed request (Authorization header) with an accepted consumer key; start and count as Yahoo names them. */
	JSONObject yahooSearch(List<ImageFile> images, Map<String, String> query, String authorization) throws JSONException, IOException
	{
		Matcher key = Pattern.compile("oauth_consumer_key=\"([^\"]*)\"").matcher(String.valueOf(authorization));
		if (!key.find() || !acceptedKeys.contains(URLDecoder.decode(key.group(1), "UTF-8")) || !authorization.contains("oauth_signature="))
			return ajaxError(401, "Please provide valid credentials: a signed request with an accepted consumer key");
		return ajaxSearch(images, query, "count", 35, 35);
	}


// === Imgur: gallery search and the i.imgur.com image host ===

	/** Pages of 20, numbered from 1 as the provider counts them. */
	JSONObject imgurSearch(List<ImageFile> images, Map<String, String> query, String path, String authorization) throws JSONException
	{
		if (authorization == null || !acceptedKeys.contains(authorization.replaceFirst("^Client-ID ", "")))
			return imgurError(403, "Invalid client_id");
		if (isEmpty(query.get("q")))
			return imgurError(400, "No search query given");
		int page = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
		JSONArray data = new JSONArray();
		for (ImageFile image : page(matching(images, query.get("q")), (page - 1) * IMGUR_PER_PAGE, IMGUR_PER_PAGE))
			data.put(new JSONObject()
					.put("id", image.key())
					.put("title", image.title)
					.put("type", image.mimeType())
					.put("width", image.width)
					.put("height", image.height)
					.put("size", image.file.length()));
		return new JSONObject().put("data", data).put("success", true).put("status", 200);
	}


	static JSONObject imgurError(int status, String error) throws JSONException
	{
		return new JSONObject().put("data", new JSONObject().put("error", error)).put("success", false).put("status", status);
	}


	/** /id[size letter].ext, the id being 8 hex digits. */
	static ImageFile imgurImage(List<ImageFile> images, String path)
	{
		return path.matches("/[0-9a-f]{8}[sbtmlh]?\\.\\w+") ? find(images, path.substring(1, 9)) : null;
	}


// === IconFinder ===

	/** Pages of c icons, numbered from 0 (p). */
	JSONObject iconFinderSearch(List<ImageFile> images, Map<String, String> query) throws JSONException
	{
		if (!acceptedKeys.contains(query.get("api_key")))
			return new JSONObject().put("error", "Invalid API key");
		if (isEmpty(query.get("q")))
			return new JSONObject().put("error", "No search query given");
		int count = number(query, "c", 10), page = number(query, "p", 0);
		JSONArray icons = new JSONArray();
		for (ImageFile image : page(matching(images, query.get("q")), page * count, count))
			icons.put(new JSONObject()
					.put("id", image.crc & Integer.MAX_VALUE)
					.put("image", fileUrl(image))
					.put("size", Math.max(image.width, image.height))
					.put("tags", new JSONArray(Arrays.asList(image.title.split("[^A-Za-z0-9]+")))));
		return new JSONObject().put("searchresults", new JSONObject().put("icons", icons));
	}
}
