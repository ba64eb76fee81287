package graphics;

/** The client's screen surface: a Graphics that the Android view copies to the screen. */
public class Canvas extends Graphics {
	public Canvas(int width, int height) {
		super(width, height);
	}
}
