package example;

import java.util.Collections;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/** Application code that authenticates a user with a given password. */
public class Login {

	public static boolean authenticate(String user, String password) {
		return new UsernamePasswordAuthenticationToken(user, password, Collections.<GrantedAuthority> emptyList())
				.isAuthenticated();
	}
}
