/**
 * Base type holding an integer position that subclasses read when drawing.
 */
abstract class Actor {
	
	 protected int position;
	 
	 public Actor() {
	 }
	 
	 
	}
