package com.torvatra.push.ups;

/**
 * Common base of Session and Workout, so that one chart can hold either kind of bar.
 */
public class PushUpsContainer {
	
	public enum Type { Session, Workout }
	
	/**
	 * Set only here, with no setter, so a bar never changes kind.
	 */
	private Type type;
	
	public PushUpsContainer(Type type) {
		this.type = type;
	}
	
	public Type getType() {
		return type;
	}
}
