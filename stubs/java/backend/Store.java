/*
 * The data of the backend stand-in (see ApiServer): accounts, their tokens and profiles, and the
 * option catalogues the profile is filled in from. It lives in memory, from a small seed.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Store {
	/** The salt the app adds to a password before it hashes it for "login". */
	static final String SALT = "YOUR_PASSWORD_SALT";

	static final String[][] LISTS = {
		{"online", "Online", "0"}, {"new", "New", "0"}, {"nearby", "Nearby", "1"}, {"favorites", "Favourites", "0"}};
	static final String[][] COUNTRIES = {{"1", "Polska"}, {"2", "Deutschland"}, {"3", "United Kingdom"}, {"4", "Other"}};
	static final String[][] REGIONS = {{"0", "-"}, {"1", "dolnośląskie"}, {"2", "kujawsko-pomorskie"},
		{"3", "lubelskie"}, {"4", "lubuskie"}, {"5", "łódzkie"}, {"6", "małopolskie"}, {"7", "mazowieckie"},
		{"8", "opolskie"}, {"9", "podkarpackie"}, {"10", "podlaskie"}, {"11", "pomorskie"}, {"12", "śląskie"},
		{"13", "świętokrzyskie"}, {"14", "warmińsko-mazurskie"}, {"15", "wielkopolskie"}, {"16", "zachodniopomorskie"}};
	static final String[][] STYLES = {{"1", "casual"}, {"2", "sporty"}, {"3", "elegant"}, {"4", "alternative"}};
	static final String[][] ROLES = {{"1", "top"}, {"2", "bottom"}, {"3", "versatile"}};
	static final String[][] SAFES = {{"1", "always"}, {"2", "sometimes"}, {"3", "to discuss"}};
	static final String[][] PENISES = {{"1", "small"}, {"2", "medium"}, {"3", "large"}};
	static final String[][] SEXES = {{"1", "kissing"}, {"2", "oral"}, {"3", "anal"}, {"4", "massage"}};

	/** The profile fields whose value is the id of one of a catalogue's entries. */
	static final Map<String, String[][]> CHOICES = new HashMap<String, String[][]>();
	static {
		CHOICES.put("user_country", COUNTRIES);
		CHOICES.put("user_region", REGIONS);
		CHOICES.put("user_image", STYLES);
		CHOICES.put("user_role", ROLES);
		CHOICES.put("user_safe_sex", SAFES);
		CHOICES.put("user_penis", PENISES);
	}

	static class User {
		String name, email, passHash, code;
		boolean active, premium;
		/**
		 * Under the names the app posts them: user_birth (yyyyMMdd), user_city, user_height,
		 * user_weight, user_sexes (comma-joined ids) and the CHOICES ids; absent when not set.
		 */
		final Map<String, String> profile = new HashMap<String, String>();
	}

	final List<User> users = new ArrayList<User>();
	final Map<String, User> tokens = new HashMap<String, User>();
	private final SecureRandom random = new SecureRandom();

	Store() {
		seed("marek", "marek@example.com", "19850307", "7", "Warszawa");
		seed("tomek", "tomek@example.com", "19900521", "6", "Kraków");
		seed("jan", "jan@example.com", "19781130", "11", "Gdańsk");
	}

	private void seed(String name, String email, String birth, String region, String city) {
		User u = add(name, email, "secret");
		u.active = true;
		u.profile.put("user_birth", birth);
		u.profile.put("user_country", "1");
		u.profile.put("user_region", region);
		u.profile.put("user_city", city);
	}

	User add(String name, String email, String pass) {
		User u = new User();
		u.name = name;
		u.email = email;
		u.passHash = sha1(pass + SALT);
		u.code = String.valueOf(100000 + random.nextInt(900000));
		users.add(u);
		return u;
	}

	User byEmail(String email) {
		for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	User byName(String name) {
		for (User u : users) if (u.name.equalsIgnoreCase(name)) return u;
		return null;
	}

	User byToken(String token) {
		return token == null ? null : tokens.get(token);
	}

	String newToken(User u) {
		String token = sha1(u.name + random.nextLong());
		tokens.put(token, u);
		return token;
	}

	/** The hash of the lists, which tells the app whether its pages are current. */
	static String listsHash() {
		StringBuilder sb = new StringBuilder();
		for (String[] l : LISTS) sb.append(String.join("|", l)).append(';');
		return sha1(sb.toString());
	}

	static String desc(String[][] catalogue, String id) {
		for (String[] e : catalogue) if (e[0].equals(id)) return e[1];
		return null;
	}

	static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
