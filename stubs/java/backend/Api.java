/*
 * The actions of the backend stand-in (see ApiServer), each answered from the Store. Every reply
 * has a "head" with the status; errors carry a code and a message the app shows.
 */
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Api {
	/** What the app shows for a field that is not filled in: its label_not_set. */
	static final String NOT_SET = "not set";

	private final Store store;
	private final Map<String, String> p;
	private Store.User me;

	Api(Store store, Map<String, String> params) {
		this.store = store;
		this.p = params;
	}

	JSONObject answer() throws JSONException {
		String action = String.valueOf(p.get("action"));
		if (action.equals("register")) return register();
		if (action.equals("login")) return login();
		if (action.equals("activate")) return activate();

		me = store.byToken(p.get("auth"));
		if (me == null) return error("ERROR_NOT_LOGGED", "Please log in.");
		if (!me.active) return error("ERROR_AUTH_INACTIVE", "Your account is not activated yet.");
		if (action.equals("lists")) return ok(lists());
		if (action.equals("edit")) return edit();
		return error("ERROR_ACTION", "Unknown action: " + action);
	}

	private JSONObject register() throws JSONException {
		String name = param("user_name"), email = param("user_email"), pass = param("pass");
		if (name.length() < 2 || email.length() < 2 || pass.length() < 2)
			return error("ERROR_REGISTER", "Fill in all fields.");
		if (!name.matches("[A-Za-z0-9_.-]+"))
			return error("ERROR_REGISTER", "A user name may hold only letters, digits and . _ -");
		if (!email.matches("[^@\\s]+@[^@\\s]+"))
			return error("ERROR_REGISTER", "This is not an e-mail address.");
		if (store.byName(name) != null) return error("ERROR_REGISTER", "This user name is taken.");
		if (store.byEmail(email) != null) return error("ERROR_REGISTER", "This e-mail address is already registered.");
		Store.User u = store.add(name, email, pass);
		System.out.println("Activation code for " + email + ": " + u.code);
		return ok(new JSONObject().put("auth", store.newToken(u)));
	}

	private JSONObject login() throws JSONException {
		String login = param("login");
		Store.User u = store.byEmail(login);
		if (u == null) u = store.byName(login);
		if (u == null || !u.passHash.equals(param("pass")))
			return error("ERROR_LOGIN", "Wrong e-mail or password.");
		if (!u.active) return error("ERROR_AUTH_INACTIVE", "Your account is not activated yet.");
		me = u;
		return ok(new JSONObject().put("auth", store.newToken(u)));
	}

	/** The account comes from the token, else from the e-mail address. */
	private JSONObject activate() throws JSONException {
		Store.User u = store.byToken(p.get("auth"));
		if (u == null) u = store.byEmail(param("user_email"));
		if (u == null) return error("ERROR_ACTIVATION", "Unknown account.");
		if (!u.code.equals(param("code").trim())) return error("ERROR_ACTIVATION", "Wrong activation code.");
		u.active = true;
		me = u;
		String token = store.byToken(p.get("auth")) == u ? p.get("auth") : store.newToken(u);
		return ok(new JSONObject().put("auth", token));
	}

	private static JSONArray lists() throws JSONException {
		JSONArray a = new JSONArray();
		for (String[] l : Store.LISTS) a.put(new JSONObject().put("key", l[0]).put("title", l[1]).put("radar", l[2]));
		return a;
	}

	/** Without a field to save, the profile; with one, that field is checked and saved first. */
	private JSONObject edit() throws JSONException {
		String err = null;
		if (p.containsKey("user_birth")) {
			String v = param("user_birth");
			if (parseDate(v) == null) err = "Not a valid date.";
			else me.birth = v;
		} else if (p.containsKey("user_country")) {
			err = pick(Store.COUNTRIES, "user_country");
			if (err == null) me.country = param("user_country");
		} else if (p.containsKey("user_region")) {
			err = pick(Store.REGIONS, "user_region");
			if (err == null) me.region = param("user_region");
		} else if (p.containsKey("user_city")) {
			me.city = param("user_city").trim();
		} else if (p.containsKey("user_height")) {
			err = range("user_height", 50, 255);
			if (err == null) me.height = Integer.parseInt(param("user_height"));
		} else if (p.containsKey("user_weight")) {
			err = range("user_weight", 40, 255);
			if (err == null) me.weight = Integer.parseInt(param("user_weight"));
		} else if (p.containsKey("user_image")) {
			err = pick(Store.STYLES, "user_image");
			if (err == null) me.style = param("user_image");
		} else if (p.containsKey("user_role")) {
			err = pick(Store.ROLES, "user_role");
			if (err == null) me.role = param("user_role");
		} else if (p.containsKey("user_safe_sex")) {
			err = pick(Store.SAFES, "user_safe_sex");
			if (err == null) me.safe = param("user_safe_sex");
		} else if (p.containsKey("user_penis")) {
			err = pick(Store.PENISES, "user_penis");
			if (err == null) me.penis = param("user_penis");
		} else if (p.containsKey("user_sexes")) {
			Set<String> ids = new LinkedHashSet<String>();
			for (String id : param("user_sexes").split(",")) {
				if (id.isEmpty()) continue;
				if (Store.desc(Store.SEXES, id) == null) err = "Unknown choice.";
				ids.add(id);
			}
			if (err == null) me.sexes = ids;
		}
		if (err != null) return error("ERROR_EDIT", err);

		Date birth = parseDate(me.birth);
		JSONObject b = new JSONObject();
		b.put("user_birth", birth == null ? NOT_SET : new SimpleDateFormat("yyyy-MM-dd").format(birth));
		b.put("user_birth_year", birth == null ? "" : me.birth.substring(0, 4));
		b.put("user_birth_month", birth == null ? "" : String.valueOf(Integer.parseInt(me.birth.substring(4, 6))));
		b.put("user_birth_day", birth == null ? "" : String.valueOf(Integer.parseInt(me.birth.substring(6, 8))));
		b.put("user_country", shown(Store.COUNTRIES, me.country));
		b.put("user_region", shown(Store.REGIONS, me.region));
		b.put("user_city", me.city);
		b.put("pic", "");
		b.put("pic_status", "");
		b.put("user_height", String.valueOf(me.height));
		b.put("user_weight", String.valueOf(me.weight));
		b.put("user_image", shown(Store.STYLES, me.style));
		b.put("user_role", shown(Store.ROLES, me.role));
		b.put("user_safe_sex", shown(Store.SAFES, me.safe));
		b.put("user_penis", shown(Store.PENISES, me.penis));
		StringBuilder sexes = new StringBuilder();
		for (String id : me.sexes) sexes.append(sexes.length() > 0 ? ", " : "").append(Store.desc(Store.SEXES, id));
		b.put("user_sexes", sexes.length() > 0 ? sexes.toString() : NOT_SET);
		b.put("regions", options(Store.REGIONS, null));
		b.put("countries", options(Store.COUNTRIES, null));
		b.put("user_images", options(Store.STYLES, null));
		b.put("roles", options(Store.ROLES, null));
		b.put("safes", options(Store.SAFES, null));
		b.put("penises", options(Store.PENISES, null));
		b.put("sexes", options(Store.SEXES, me.sexes));
		return ok(b);
	}

	private String pick(String[][] catalogue, String key) {
		return Store.desc(catalogue, param(key)) == null ? "Unknown choice." : null;
	}

	private String range(String key, int min, int max) {
		try {
			int v = Integer.parseInt(param(key));
			if (v >= min && v <= max) return null;
		} catch (NumberFormatException e) {
			// falls through to the message
		}
		return "Choose a value from " + min + " to " + max + ".";
	}

	private static String shown(String[][] catalogue, String id) {
		String d = Store.desc(catalogue, id);
		return d == null ? NOT_SET : d;
	}

	/** {id, desc} each, with "checked" when checked is given. */
	private static JSONArray options(String[][] catalogue, Set<String> checked) throws JSONException {
		JSONArray a = new JSONArray();
		for (String[] e : catalogue) {
			JSONObject o = new JSONObject().put("id", e[0]).put("desc", e[1]);
			if (checked != null) o.put("checked", checked.contains(e[0]) ? "1" : "0");
			a.put(o);
		}
		return a;
	}

	/** A yyyyMMdd date in the past, else null. */
	private static Date parseDate(String v) {
		if (v == null || !v.matches("\\d{8}")) return null;
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setLenient(false);
		try {
			Date d = f.parse(v);
			return d.before(new Date()) ? d : null;
		} catch (ParseException e) {
			return null;
		}
	}

	private String param(String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	/** An ok reply; the head tells the logged-in user's state, and the lists when the app's differ. */
	private JSONObject ok(Object body) throws JSONException {
		JSONObject head = new JSONObject().put("status", "ok");
		if (me != null) {
			head.put("user_name", me.name);
			head.put("premium", me.premium ? "1" : "0");
			head.put("pm_new_count", "0");
			if (!Store.listsHash().equals(p.get("listsHash")))
				head.put("lists", lists()).put("listsHash", Store.listsHash());
		}
		return new JSONObject().put("head", head).put("body", body);
	}

	static JSONObject error(String code, String message) {
		try {
			JSONObject head = new JSONObject().put("status", "error").put("error", code).put("errormsg", message);
			return new JSONObject().put("head", head);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
