package backend;

import static backend.Backend.OLD;

import backend.Backend.Reply;
import backend.Data.Issue;
import backend.Data.User;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Purchases: sale totals with the promo codes of the catalogue, free and promo acquisitions,
 * payments by card through the card processor (first time and with the stored card), countries
 * and US states, and purchases made elsewhere (in-app, bundles). What a user acquires joins the
 * user's collection.
 */
public class PurchaseApi {

	/** What a basket comes to for a user, with a promo code applied. */
	static class Sale {
		List<Integer> already = new ArrayList<Integer>(), free = new ArrayList<Integer>();
		List<Integer> missing = new ArrayList<Integer>(), toBuy = new ArrayList<Integer>();
		JSONArray promoIvs = new JSONArray();
		double discount, total;
		/** why the promo code was refused, or null */
		String error;

		/** Everything to add to the collection: the free items and those bought. */
		List<Integer> acquired() {
			List<Integer> ids = new ArrayList<Integer>(free);
			ids.addAll(toBuy);
			return ids;
		}
	}

	static void register(Backend b) {
		final Data data = b.data;

		b.on("GET", OLD + "Purchase/Countries", r -> {
			JSONArray list = new JSONArray(), countries = data.catalogue.getJSONArray("countries");
			for (int i = 0; i < countries.length(); i++) {
				JSONObject c = countries.getJSONObject(i);
				list.put(new JSONObject().put("Name", c.getString("name")).put("CountryId", c.getInt("id"))
						.put("Id", c.getInt("id")).put("ISO3", c.getString("iso3")).put("ISO", c.getString("iso"))
						.put("Definition", c.getString("name")));
			}
			return Reply.json(list);
		});

		b.on("GET", OLD + "Purchase/USSates", r -> {
			JSONArray list = new JSONArray(), states = data.catalogue.getJSONArray("usStates");
			for (int i = 0; i < states.length(); i++) {
				list.put(new JSONObject().put("Key", states.getJSONArray(i).getString(0))
						.put("Value", states.getJSONArray(i).getString(1)));
			}
			return Reply.json(list);
		});

		b.on("GET", OLD + "Purchase/SaleTotal", r -> {
			Sale sale = sale(data, data.users.get(r.qInt("userId", 0)), r.q("userIssueVariationIdString"), r.q("promoCode"));
			JSONObject status = sale.error != null ? Wire.status(false, "", sale.error)
					: Wire.status(true, "", null).put("Message", JSONObject.NULL);
			return Reply.json(new JSONObject().put("AlreadyPurchased", new JSONArray(sale.already))
					.put("FreeIssueVariations", new JSONArray(sale.free)).put("MissingIssueVariationIds", new JSONArray(sale.missing))
					.put("PromoIssueVariations", sale.promoIvs).put("ToBePurchased", new JSONArray(sale.toBuy))
					.put("PromoDiscount", sale.discount).put("TotalSaleCost", sale.total).put("StatusDetails", status));
		});

		b.on("GET", OLD + "Purchase/AcquireFreeIssueVariations", r -> {
			User user = data.users.get(r.qInt("userId", 0));
			List<Integer> ids = ids(r.q("userIssueVariationIdString"));
			for (int id : ids) {
				Issue iv = data.issues.get(id);
				if (user == null || iv == null || iv.cost != 0) {
					return Reply.json(Wire.status(false, "", "This comic is not free"));
				}
			}
			data.acquire(user, ids);
			return Reply.json(Wire.status(true, "", ""));
		});

		b.on("GET", OLD + "Purchase/AcquireIssueVariationsWithPromoCode", r -> {
			User user = data.users.get(r.qInt("userId", 0));
			Sale sale = sale(data, user, r.q("userIssueVariationIdString"), r.q("promoCode"));
			String refused = refused(user, sale);
			if (refused == null && sale.total > 0) {
				refused = "This promo code does not make these comics free";
			}
			if (refused != null) {
				return Reply.json(Wire.status(false, "", refused));
			}
			data.acquire(user, sale.acquired());
			return Reply.json(Wire.status(true, "", ""));
		});

		b.on("GET", OLD + "Purchase/UserPaymentDetail", r -> {
			User user = data.users.get(r.qInt("userId", 0));
			return Reply.json(user == null || user.card == null ? new JSONObject() : user.card);
		});

		b.on("GET", OLD + "Purchase/FirstTimePayment", r -> {
			User user = data.users.get(r.qInt("userId", 0));
			Sale sale = sale(data, user, r.q("userIssueVariationIdString"), r.q("promoCode"));
			String refused = refused(user, sale);
			if (refused == null && sale.total > 0 && !b.cardProcessor.charge(r.q("cardNo"), sale.total)) {
				refused = "Your payment was declined";
			}
			if (refused != null) {
				return Reply.json(Wire.status(false, "", refused));
			}
			data.acquire(user, sale.acquired());
			if ("true".equals(r.q("remeberPayment"))) {
				String number = r.q("cardNo");
				user.card = new JSONObject().put("CreditCardNumber", "************" + number.substring(Math.max(0, number.length() - 4)))
						.put("CreditCardType", r.q("cardType")).put("CVV2", "").put("BuyerFirstName", r.q("firstName"))
						.put("BuyerLastName", r.q("lastName")).put("BuyerAddress1", r.q("address1")).put("BuyerCity", r.q("city"))
						.put("BuyerState", r.q("stateCounty")).put("BuyerZipCode", r.q("postCodeZip"))
						.put("CountryName", countryName(data, r.q("country")));
			}
			return Reply.json(Wire.status(true, "", ""));
		});

		b.on("GET", OLD + "Purchase/RepeatPayment", r -> {
			User user = data.users.get(r.qInt("userId", 0));
			Sale sale = sale(data, user, r.q("userIssueVariationIdString"), r.q("promoCode"));
			String refused = user != null && user.card == null ? "No card is stored" : refused(user, sale);
			if (refused == null && sale.total > 0 && !b.cardProcessor.charge(user.card.getString("CreditCardNumber"), sale.total)) {
				refused = "Your payment was declined";
			}
			if (refused != null) {
				return Reply.json(Wire.status(false, "", refused));
			}
			data.acquire(user, sale.acquired());
			return Reply.json(Wire.status(true, "", ""));
		});

		b.on("POST", OLD + "Users/(\\d+)/Purchase", r -> acquired(data, data.users.get(r.group(1)), r.json().optString("issueVariationId")));

		b.on("POST", OLD + "Users/(\\d+)/PurchaseBundle", r -> acquired(data, data.users.get(r.group(1)), r.json().optString("issueVariationIds")));
	}

	/** Adds comics paid for elsewhere (in-app, bundles) to a user's collection. */
	private static Reply acquired(Data data, User user, String idList) throws Exception {
		List<Integer> ids = ids(idList);
		for (int id : ids) {
			if (user == null || !data.issues.containsKey(id)) {
				return Reply.json(Wire.status(false, "", "No such user or comic"));
			}
		}
		data.acquire(user, ids);
		return Reply.json(Wire.status(true, "", ""));
	}

	/** Why a sale can't go ahead, or null. */
	private static String refused(User user, Sale sale) {
		if (user == null) {
			return "No such user";
		}
		if (sale.error != null) {
			return sale.error;
		}
		return sale.missing.isEmpty() ? null : "Some of these comics are not for sale";
	}

	/** The comma-separated ids, in order, each once; what is not a number is left out. */
	private static List<Integer> ids(String list) {
		LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>();
		for (String id : (list == null ? "" : list).split(",")) {
			if (id.trim().matches("\\d+")) {
				ids.add(Integer.parseInt(id.trim()));
			}
		}
		return new ArrayList<Integer>(ids);
	}

	/**
	 * Sorts a basket into owned, free, unknown and to-be-bought items and applies the promo code
	 * (the catalogue's promoCodes: a percentage off, on every title or on the titles listed) to
	 * those to be bought. An unknown code is refused and leaves the prices as they are.
	 */
	static Sale sale(Data data, User user, String idList, String code) throws Exception {
		Sale sale = new Sale();
		JSONObject promo = null;
		JSONArray codes = data.catalogue.getJSONArray("promoCodes");
		for (int i = 0; i < codes.length() && code != null; i++) {
			if (codes.getJSONObject(i).getString("code").equalsIgnoreCase(code.trim())) {
				promo = codes.getJSONObject(i);
			}
		}
		if (promo == null && code != null && !code.trim().isEmpty()) {
			sale.error = "Invalid promo code";
		}
		for (int id : ids(idList)) {
			Issue iv = data.issues.get(id);
			if (iv == null) {
				sale.missing.add(id);
			} else if (user != null && user.owned.contains(id)) {
				sale.already.add(id);
			} else if (iv.cost == 0) {
				sale.free.add(id);
			} else {
				sale.toBuy.add(id);
				double price = cents(iv.cost), cost = price;
				if (promo != null && applies(promo, iv)) {
					cost = cents(price * (100 - promo.getInt("percent")) / 100.0);
					sale.discount = cents(sale.discount + price - cost);
					sale.promoIvs.put(new JSONObject().put("IssueVariationId", id).put("Cost", cost).put("Saving", cents(price - cost)));
				}
				sale.total = cents(sale.total + cost);
			}
		}
		return sale;
	}

	private static boolean applies(JSONObject promo, Issue iv) throws Exception {
		JSONArray titles = promo.optJSONArray("titles");
		for (int i = 0; titles != null && i < titles.length(); i++) {
			if (titles.getInt(i) == iv.title.id) {
				return true;
			}
		}
		return titles == null;
	}

	private static double cents(double amount) {
		return Math.round(amount * 100) / 100.0;
	}

	private static String countryName(Data data, String iso) throws Exception {
		JSONArray countries = data.catalogue.getJSONArray("countries");
		for (int i = 0; i < countries.length(); i++) {
			if (countries.getJSONObject(i).getString("iso").equals(iso)) {
				return countries.getJSONObject(i).getString("name");
			}
		}
		return "";
	}
}
