package backend;

import backend.Backend.Reply;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The comic CDN: for each issue variation its pages-details XML and the tiles of both qualities,
 * and the covers and logos the JSON points at. Every page is WIDTH x HEIGHT page units, cut to
 * images of CUT_50 and CUT_100 pixels (no side a multiple of 256), with PANELS panels stacked top
 * to bottom. Tiles and covers are one plain placeholder image (placeholder.jpg beside
 * catalogue.json), logos another (placeholder.png).
 */
public class Cdn {

	static final int WIDTH = 1200, HEIGHT = 1800, PANELS = 3, TILE = 256;
	static final int[] CUT_50 = {400, 600}, CUT_100 = {800, 1200};

	static void register(Backend b) throws IOException {
		final Data data = b.data;
		Path folder = Paths.get(System.getProperty("bravelix.catalogue", "stubs/backend/catalogue.json")).toAbsolutePath().getParent();
		final byte[] jpeg = Files.readAllBytes(folder.resolve("placeholder.jpg"));
		final byte[] png = Files.readAllBytes(folder.resolve("placeholder.png"));

		b.on("GET", "/comics-web/iv(\\d+)/1/pagesdetails(\\d+)\\.xml", r -> {
			Data.Issue iv = data.issues.get(r.group(1));
			if (iv == null || r.group(1) != r.group(2)) {
				return notFound();
			}
			return new Reply("text/xml; charset=utf-8", details(iv).getBytes(StandardCharsets.UTF_8));
		});

		Backend.Handler tile = r -> {
			Data.Issue iv = data.issues.get(r.group(1));
			int page = r.group(2), col = r.group(6), row = r.group(7);
			int[] cut = r.group(5) == 50 ? CUT_50 : CUT_100;
			boolean inGrid = col >= 1 && row >= 1 && col <= cells(cut[0]) && row <= cells(cut[1]);
			if (iv == null || r.group(3) != iv.id || r.group(4) != page || page < 1 || page > iv.pages || !inGrid) {
				return notFound();
			}
			return new Reply("image/jpeg", jpeg);
		};
		String tilePath = "/comics-web/iv(\\d+)/(\\d+)/(\\d+)-(\\d+)-(50|100)-(\\d+)-(\\d+)\\.jpg";
		b.on("GET", tilePath, tile);
		b.on("POST", tilePath, tile);

		b.on("GET", "/comics-web/covers/(\\d+)-(thumb|small|medium|large|original)\\.jpg",
				r -> data.issues.containsKey(r.group(1)) ? new Reply("image/jpeg", jpeg) : notFound());
		b.on("GET", "/comics-web/logos/(\\d+)\\.png",
				r -> data.publishers.containsKey(r.group(1)) ? new Reply("image/png", png) : notFound());
	}

	/** The number of 256-pixel tiles along a side. */
	static int cells(int pixels) {
		return (pixels + TILE - 1) / TILE;
	}

	/** The pages-details document: each page's number and size, its cut sizes, then its panels. */
	static String details(Data.Issue iv) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<comic>\n");
		for (int page = 1; page <= iv.pages; page++) {
			x.append("<page><pageNumber>").append(page).append("</pageNumber>");
			x.append("<width>").append(WIDTH).append("</width><height>").append(HEIGHT).append("</height>");
			x.append("<cutSmallWidth>").append(CUT_50[0]).append("</cutSmallWidth><cutSmallHeight>").append(CUT_50[1])
					.append("</cutSmallHeight><cutWidth>").append(CUT_100[0]).append("</cutWidth><cutHeight>")
					.append(CUT_100[1]).append("</cutHeight>\n<panels>");
			for (int panel = 1; panel <= PANELS; panel++) {
				x.append("<panel><name>").append(panel).append("</name><width>").append(WIDTH).append("</width><height>")
						.append(HEIGHT / PANELS).append("</height><posX>0</posX><posY>").append((panel - 1) * HEIGHT / PANELS)
						.append("</posY></panel>");
			}
			x.append("</panels></page>\n");
		}
		return x.append("</comic>\n").toString();
	}

	private static Reply notFound() {
		Reply reply = Reply.text("no such file");
		reply.status = 404;
		return reply;
	}
}
