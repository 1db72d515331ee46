package io.evrebex.agent.bootstrap.cache.pingan;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Set of configured users that can be checked with {@link #hasUser(String)}.
 */
public class SpecUserCache {

	/**
	 * Plain HashSet that only ever grows. Entries are added but never removed.
	 */
	private static final Set<String> USERS= new HashSet<>();

	public static void addUser(List<String> users) {
		if (users != null) {
			USERS.addAll(users);
		}
	}

	public static boolean hasUser(String user) {
		return USERS.contains(user);
	}

}
