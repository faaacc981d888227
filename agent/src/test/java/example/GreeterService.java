package example;

/** The application's RMI server object. */
public class GreeterService implements Greeter {

	@Override
	public String greet(String name) {
		return "hello " + name;
	}
}
