package example;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.spi.InitialContextFactory;

/** Application code searching a directory and opening URLs. */
public class Directory {

	public static String find(String user) throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, Empty.class.getName());
		return new InitialDirContext(env).search("ou=people", "(uid=" + user + ")", new SearchControls()) == null
				? "none" : "found";
	}

	public static String open(String target) throws Exception {
		return new URL(target).openConnection().getURL().getHost();
	}

	/** A directory that holds nothing. */
	public static class Empty implements InitialContextFactory {

		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			return (Context) Proxy.newProxyInstance(Directory.class.getClassLoader(), new Class<?>[] { DirContext.class },
					new InvocationHandler() {

						@Override
						public Object invoke(Object proxy, Method method, Object[] args) {
							return null;
						}
					});
		}
	}
}
