package com.bravelix.reader;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.reader.AssetsDetails;
import com.bravelix.model.reader.CharacterAsset;
import com.bravelix.model.reader.PageAsset;
import com.bravelix.model.reader.PanelAsset;
import com.bravelix.model.reader.Quality;
import com.bravelix.model.reader.RollOver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helper class with useful methods for the reader
 * 
 */
public class ReaderHelper {
	private static final String ROOT_PATH = "http://cdn.example/comics-web/iv";
	private static final String TAG = "Bravelix_ReaderHelper";

	public static final String ASSETS_DETAILS_FILE_NAME = "details";

	public static final int TILE_SIZE = 256;

	// the bravelix.server setting points the CDN at another host
	private static String getRootPath() {
		String server = System.getProperty("bravelix.server");
		return server != null ? server + "/comics-web/iv" : ROOT_PATH;
	}

	/**
	 * Creates and returns the details object
	 * 
	 * @param iv
	 *             - the scope for these assets
	 * @param context
	 *             - the parent context
	 * @return - the object which holds all information gathered from the scope
	 */
	public static AssetsDetails getComicDetails(IssueVariation iv, Context context) {
		AssetsDetails comicDetails = null;

		// Sources are tried in order: bundled assets, then the stored file under offlinePath, then
		// the cloud. Any failure reading a stored file falls through to the cloud, and the result
		// is null if that fails too.
		if (iv.offlinePath != null) {
			// First try from the assets:
			if (iv.offlinePath.startsWith("assets/")) {
				comicDetails = getComicDetailsFromAssets(iv, context);
				if (comicDetails != null)
					return comicDetails;
			}

			// Comic is in storage directory, not in resources:
			try {

				File f = new File(iv.offlinePath + "/" + ASSETS_DETAILS_FILE_NAME);

				FileInputStream fis = new FileInputStream(f);
				ObjectInputStream ois = newDetailsStream(fis);

				// A class outside the list in newDetailsStream throws InvalidClassException, which
				// lands in the catch below.
				comicDetails = (AssetsDetails) ois.readObject();

				fis.close();
				ois.close();
			} catch (Exception ex) {
				// Try the cloud
				comicDetails = getComicDetailsFromCloud(iv);
			}

		} else if (isDownloaded(iv, context)) {
			// The default external-mounted directory:
			try {
				File f = new File(getComicFolder(iv, context, false), ASSETS_DETAILS_FILE_NAME);

				FileInputStream fis = new FileInputStream(f);
				ObjectInputStream ois = newDetailsStream(fis);

				comicDetails = (AssetsDetails) ois.readObject();

				fis.close();
				ois.close();
			} catch (Exception ex) {
				// Try the cloud
				comicDetails = getComicDetailsFromCloud(iv);
			}
		} else {
			comicDetails = getComicDetailsFromCloud(iv);
		}

		return comicDetails;
	}

	/**
	 * Returns the details from the assets directory
	 * 
	 * @param iv
	 * @param context
	 * @return
	 */
	public static AssetsDetails getComicDetailsFromAssets(IssueVariation iv, Context context) {
		AssetsDetails comicDetails = null;

		try {
			// No separator is added here, so offlinePath must end with a slash: "assets/c1/" opens
			// "c1/details". Every "assets/" in the path is removed, not only the prefix.
			InputStream fStream = context.getAssets().open(iv.offlinePath.replace("assets/", "") + ASSETS_DETAILS_FILE_NAME);

			ObjectInputStream ois = newDetailsStream(fStream);

			comicDetails = (AssetsDetails) ois.readObject();

			fStream.close();
			ois.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				// The first stream was consumed by the failed deserialization, so the same asset
				// is opened again and read as XML.
				InputStream fStream = context.getAssets().open(iv.offlinePath.replace("assets/", "") + ASSETS_DETAILS_FILE_NAME);

				comicDetails = getDetailsFromXMLInput(fStream);

				fStream.close();
			} catch (Exception exc) {
				Log.e(TAG, exc.toString());
				exc.printStackTrace();
				// cannot be found in assets as well
				// enter network mode
				iv.offlinePath = null;
				// Clearing offlinePath puts this issue into network mode for later calls, and
				// validateQuality then returns the stream quality. The storage read in
				// getComicDetails then builds its path from a null offlinePath, which normally
				// fails and falls back to the cloud.
				comicDetails = null;
			}

		}
		return comicDetails;
	}

	/**
	 * Opens a stream for a stored details object, accepting only the classes the details model is made of
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	private static ObjectInputStream newDetailsStream(InputStream in) throws IOException {
		// Every stored details object is read through this stream. If a model field gets a type
		// outside com.bravelix.model., that type must be allowed here or the stored file stops
		// loading.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				while (name.startsWith("["))
					name = name.substring(1);
				if (name.startsWith("L") && name.endsWith(";"))
					name = name.substring(1, name.length() - 1);
				// After the array brackets and the L...; wrapper are stripped, only one-letter
				// primitive codes, classes under com.bravelix.model., ArrayList and classes
				// directly in java.lang pass. A class in a subpackage such as java.lang.reflect is
				// refused. "[[Lcom.bravelix.model.reader.PageAsset;" reduces to the model class
				// name, and "[I" reduces to "I".
				boolean allowed = name.length() == 1 || name.startsWith("com.bravelix.model.")
						|| name.equals("java.util.ArrayList")
						|| (name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0);
				if (!allowed)
					throw new InvalidClassException(desc.getName());
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				// Proxy classes are always refused. The InvalidClassException reaches the callers'
				// catch blocks and triggers their next fallback.
				throw new InvalidClassException("proxy");
			}
		};
	}

	/**
	 * Takes the details information from a remote entry
	 * 
	 * @param iv
	 * @return
	 */
	public static AssetsDetails getComicDetailsFromCloud(IssueVariation iv) {
		AssetsDetails comicDetails = null;
		try {

			// Get the details for this comic from the cloud:
			HttpClient httpclient = new DefaultHttpClient();

			BasicResponseHandler response = new BasicResponseHandler();

			// BasicResponseHandler throws for status codes of 300 and above. That, or any network
			// or parse error, yields null.
			Object responseObj = httpclient.execute(new HttpGet(buildComicDetailsPath(iv)), response);

			InputSource in = new InputSource();
			Reader reader = new StringReader(responseObj.toString());
			in.setCharacterStream(reader);

			comicDetails = getDetailsFromXMLInput(in);
			reader.close();

		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			comicDetails = null;
		}
		return comicDetails;
	}

	/**
	 * Reads the XML file with details information for the comic
	 * 
	 * @param input
	 *             - an InputSource or an InputStream
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private static AssetsDetails getDetailsFromXMLInput(Object input) throws ParserConfigurationException, SAXException,
			IOException {
		AssetsDetails comicDetails = new AssetsDetails();
		// /Creates the parser:
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities; ignored where the parser does not support it
		try {
			// An unsupported feature throws ParserConfigurationException, which is ignored so
			// parsing still runs on such parsers.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
		}
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();

		Document doc = null;
		BufferedInputStream buf = null;

		// Only these two input types are parsed. Any other type leaves doc null, and the next line
		// throws NullPointerException.
		if (input instanceof InputSource)
			doc = db.parse((InputSource) input);
		else if (input instanceof InputStream) {
			buf = new BufferedInputStream((InputStream) input, 8192);
			doc = db.parse(buf);
		}

		// Every descendant page is returned in document order. pages is always a list, empty when
		// none are found.
		NodeList nl = doc.getDocumentElement().getElementsByTagName("page");

		comicDetails.pages = new ArrayList<PageAsset>();

		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++) {
				Element pageEntry = (Element) nl.item(i);
				comicDetails.pages.add(convertPage(pageEntry));
			}
		}
		
		// The caller's stream is also closed here, after parsing.
		if (input instanceof InputStream) {
			((InputStream) input).close();
		}
		if (buf != null) {
			buf.close();
		}

		return comicDetails;
	}

	/**
	 * @param iv
	 * @param context
	 * @param creationMode
	 *            - some implications about the file existence
	 * @return
	 */
	public static File getComicFolder(IssueVariation iv, Context context, boolean creationMode) {
		return getComicFolder(iv.title, iv.id, context, creationMode);
	}

	/**
	 * @param title
	 * @param id
	 * @param context
	 * @param creationMode
	 *            - some implications about the file existence
	 * @return
	 */
	public static File getComicFolder(String title, int id, Context context, boolean creationMode) {
		String ivTitleId = title + id;
		// The folder name is the decimal String.hashCode of title plus id and can be negative:
		// title "A" with id 1 gives "A1", hash 2064, folder "2064".
		String folder = hashPath(ivTitleId);

		File comicFolder;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Ok we are good. Check if this comic is already downloaded
			File localDir = getExternalDir(context);
			comicFolder = new File(localDir, folder);

			// Without creationMode, a missing external folder yields the internal path, whether or
			// not it exists there.
			if (!comicFolder.exists() && !creationMode) {
				// Try the internal one. Just to see if it is there
				localDir = context.getFilesDir();
				comicFolder = new File(localDir, folder);
			} else if (!comicFolder.exists() && creationMode) {
				// Likely there is a file there (occupying the folder) in the
				// internal storage
				// so move it to the external one:
				File intLocalDir = context.getFilesDir();
				File intComicFolder = new File(intLocalDir, folder);

				if (intComicFolder.exists()) {
					// renameTo can fail, for example across file systems; the comic then stays in
					// internal storage and that path is returned. If neither folder exists, the
					// external path is returned without being created.
					if (!intComicFolder.renameTo(comicFolder)) {
						// Failed to move it to the external storage:
						// Store locally then:
						comicFolder = intComicFolder;
					}
				}
			}
		} else {
			// The default internal one:
			File localDir = context.getFilesDir();
			comicFolder = new File(localDir, folder);
		}

		return comicFolder;
	}

	/**
	 * True is the IV is already within the local storage
	 * 
	 * @param iv
	 * @param context
	 * @return
	 */
	public static boolean isDownloaded(IssueVariation iv, Context context) {
		return isDownloaded(iv.title, iv.id, context);
	}

	/**
	 * True is the IV is already within the local storage
	 * 
	 * @param title
	 * @param id
	 * @param context
	 * @return
	 */
	public static boolean isDownloaded(String title, int id, Context context) {
		// Check if the IV points to a storage that exists:
		File comicFolder = ReaderHelper.getComicFolder(title, id, context, false);

		// Double check if there is a details file:
		File detailsFile = new File(comicFolder, ReaderHelper.ASSETS_DETAILS_FILE_NAME);

		return detailsFile.exists();
	}

	/**
	 * Returns a file pointer to the external dir (if the SDcard is available)
	 * 
	 * @param context
	 * @return
	 */
	private static File getExternalDir(Context context) {
		// This runs on every folder lookup, so the external directory is created even when the
		// caller only reads.
		File localDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/");
		localDir.mkdirs();
		return localDir;
	}

	/**
	 * Analyzes the best quality an IV can be rendered at.
	 * 
	 * @param iv
	 * @param downloadedQuality
	 *            - the quality the IV is expected to be downloaded at
	 * @param streamQuality
	 *            - a fall-back for when we are streaming tiles from the cloud
	 * @return
	 */
	public static Quality validateQuality(IssueVariation iv, Quality downloadedQuality, Quality streamQuality) {
		Quality quality = null;

		if (iv.offlinePath != null) {
			quality = downloadedQuality;

			// Check if the actual quality is downloaded:
			String tilePath = getTilePath(iv.id, quality, 1, 1, 1);
			File tileFile = new File(iv.offlinePath + '/' + hashPath(tilePath) + ".tj");

			if (!tileFile.exists()) {
				// The tile can't be found so probably the quality requested is not downloaded:
				// Try the one that follows or precedes it:
				if (quality == Quality.SMALL) {
					tileFile = new File(iv.offlinePath + '/' + hashPath(getTilePath(iv.id, Quality.NORMAL, 1, 1, 1)) + ".tj");
					if (tileFile.exists()) {
						quality = Quality.NORMAL;
					} else {
						quality = streamQuality;
					}
				} else {
					tileFile = new File(iv.offlinePath + '/' + hashPath(getTilePath(iv.id, Quality.SMALL, 1, 1, 1)) + ".tj");
					if (tileFile.exists()) {
						quality = Quality.SMALL;
					} else {
						quality = streamQuality;
					}
				}
			}

		} else {
			quality = streamQuality;
		}
		return quality;
	}

	/**
	 * @param height
	 * @return
	 */
	public static int getNumRows(int height) {
		// Ceiling of height / 256, the same value as TILE_SIZE: 600 gives 3 rows, 512 gives 2, 0
		// gives 0.
		return (height % TILE_SIZE > 0) ? (height / TILE_SIZE + 1) : (height / TILE_SIZE);
	}

	/**
	 * @param width
	 * @return
	 */
	public static int getNumCols(int width) {
		// Same ceiling for columns: 257 gives 2, 256 gives 1.
		return (width % TILE_SIZE > 0) ? (width / TILE_SIZE + 1) : (width / TILE_SIZE);
	}

	/**
	 * Creates the path to the tile image on the cloud
	 * 
	 * @param ivId
	 * @param res
	 * @param pageIndx
	 * @param col
	 * @param row 
	 * @return
	 */
	public static String getTilePath(int ivId, Quality res, int pageIndx, int col, int row) {
		String result = "";
		switch (res) {
		case SMALL:
			// ROOT_PATH has no trailing slash, so the id is appended straight to it: iv 7, page 3,
			// column 2, row 4 gives ".../iv7/3/7-3-50-2-4.jpg". 50 marks SMALL and 100 marks
			// NORMAL; other qualities give an empty string. This URL is also the key hashed for
			// local tile file names.
			result = getRootPath() + ivId + "/" + pageIndx + "/" + ivId + "-" + pageIndx + "-" + 50 + "-" + col + "-" + row + ".jpg";
			break;
		case NORMAL:
			result = getRootPath() + ivId + "/" + pageIndx + "/" + ivId +  "-" + pageIndx + "-" + 100 + "-" + col + "-" + row + ".jpg";
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Hash algorithm to create the folder of this documents
	 * 
	 * @param hashMe
	 * @return
	 */
	public static String hashPath(String hashMe) {
		return Integer.toString(hashMe.hashCode());
	}

	/**
	 * Constructs the path for the details file
	 * 
	 * @param iv
	 * @return
	 */
	private static String buildComicDetailsPath(IssueVariation iv) {
		// The details always live in the page 1 folder: iv 7 gives ".../iv7/1/pagesdetails7.xml".
		String detailsPath = "";
		// We need to construct the path to the file which contains the
		// information about the comic:
		detailsPath = getRootPath() + iv.id + "/1/pagesdetails" + iv.id + ".xml";

		return detailsPath;
	}

	/**
	 * Converts a DOM element into the data structure used for a page
	 * 
	 * @param pageXML
	 * @return
	 */
	private static PageAsset convertPage(Element pageXML) {
		// pageNumber, width and height are required; a missing or non-numeric tag throws and
		// aborts the whole details load. getElementsByTagName searches all descendants, so item(0)
		// is the first match anywhere under the page, panels included.
		PageAsset result = new PageAsset();

		// Take page tags
		result.position = Integer.parseInt(((Element) pageXML.getElementsByTagName("pageNumber").item(0)).getFirstChild()
				.getNodeValue());
		result.width = Integer.parseInt(((Element) pageXML.getElementsByTagName("width").item(0)).getFirstChild().getNodeValue());
		result.height = Integer.parseInt(((Element) pageXML.getElementsByTagName("height").item(0)).getFirstChild().getNodeValue());

		// Try to take the cut sizes
		try {
			// A failure here keeps the cut sizes already parsed and leaves the rest at their
			// defaults.
			result.cut50Width = Integer.parseInt(((Element) pageXML.getElementsByTagName("cutSmallWidth").item(0))
					.getFirstChild().getNodeValue());
			result.cut50Height = Integer.parseInt(((Element) pageXML.getElementsByTagName("cutSmallHeight").item(0))
					.getFirstChild().getNodeValue());
			result.cut100Width = Integer.parseInt(((Element) pageXML.getElementsByTagName("cutWidth").item(0)).getFirstChild()
					.getNodeValue());
			result.cut100Height = Integer.parseInt(((Element) pageXML.getElementsByTagName("cutHeight").item(0)).getFirstChild()
					.getNodeValue());

		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		// Take the rollover
		NodeList pageRollOver = pageXML.getElementsByTagName("rollOver");
		// There is only one rollover per page
		if (pageRollOver != null && pageRollOver.getLength() > 0) {
			// The search also reaches rollovers inside panels, so the first one under the page in
			// document order is used.
			result.rollover = convertRollOver((Element) pageRollOver.item(0));
		}

		// Take all panels
		NodeList pagePanels = pageXML.getElementsByTagName("panel");
		if (pagePanels != null && pagePanels.getLength() > 0) {
			// panels stays null, not empty, when the page has no panel.
			result.panels = new ArrayList<PanelAsset>();
			for (int p = 0; p < pagePanels.getLength(); p++) {
				Element panelEntry = (Element) pagePanels.item(p);
				result.panels.add(convertPanel(panelEntry));
			}
		}

		return result;
	}

	/**
	 * Converts a DOM element into the data structure used for a panel
	 * 
	 * @param panelXML
	 * @return
	 */
	private static PanelAsset convertPanel(Element panelXML) {
		PanelAsset result = new PanelAsset();

		// take the basic info
		result.position = Integer.parseInt(((Element) panelXML.getElementsByTagName("name").item(0)).getFirstChild()
				.getNodeValue());
		result.width = Integer.parseInt(((Element) panelXML.getElementsByTagName("width").item(0)).getFirstChild().getNodeValue());
		result.height = Integer.parseInt(((Element) panelXML.getElementsByTagName("height").item(0)).getFirstChild()
				.getNodeValue());
		result.posX = Integer.parseInt(((Element) panelXML.getElementsByTagName("posX").item(0)).getFirstChild().getNodeValue());
		result.posY = Integer.parseInt(((Element) panelXML.getElementsByTagName("posY").item(0)).getFirstChild().getNodeValue());

		// Take the rollover
		NodeList panelRollOver = panelXML.getElementsByTagName("rollOver");
		// There is only one rollover per panel
		if (panelRollOver != null && panelRollOver.getLength() > 0) {
			result.rollover = convertRollOver((Element) panelRollOver.item(0));
		}

		return result;
	}

	/**
	 * Converts a DOM element into the data structure used for a rollover
	 * 
	 * @param rolloverXml
	 * @return
	 */
	private static RollOver convertRollOver(Element rolloverXml) {
		RollOver result = new RollOver();

		// take the basic info
		result.numCols = Integer.parseInt(((Element) rolloverXml.getElementsByTagName("numCols").item(0)).getFirstChild()
				.getNodeValue());
		result.numRows = Integer.parseInt(((Element) rolloverXml.getElementsByTagName("numRows").item(0)).getFirstChild()
				.getNodeValue());

		// Take all characters
		NodeList chars = rolloverXml.getElementsByTagName("character");
		if (chars != null && chars.getLength() > 0) {
			// characters stays null when the rollover has none.
			result.characters = new ArrayList<CharacterAsset>();
			for (int p = 0; p < chars.getLength(); p++) {
				Element charEntry = (Element) chars.item(p);
				result.characters.add(convertChar(charEntry));
			}
		}

		return result;
	}

	/**
	 * Converts a DOM element into the data structure used for a character
	 * 
	 * @param charXML
	 * @return
	 */
	private static CharacterAsset convertChar(Element charXML) {
		CharacterAsset result = new CharacterAsset();

		// We take all info, but characters with no clickable points and will be filtered out from rendering
		result.id = Integer.parseInt(((Element) charXML.getElementsByTagName("id").item(0)).getFirstChild().getNodeValue());
		result.name = ((Element) charXML.getElementsByTagName("name").item(0)).getFirstChild().getNodeValue();

		// The selected tag must exist. An empty one has no child and yields an empty string.
		Node nodeSel = ((Element) charXML.getElementsByTagName("selected").item(0)).getFirstChild();
		if (nodeSel != null) {
			result.selectionPts = nodeSel.getNodeValue();
		} else {
			result.selectionPts = "";
		}

		return result;
	}
}
