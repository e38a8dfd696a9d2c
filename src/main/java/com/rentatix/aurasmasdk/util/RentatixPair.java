package com.rentatix.aurasmasdk.util;

/** 
 * A simple immutable pair of two values.
 */
public class RentatixPair<F, S> {
	public final F first;
	public final S second;

	public RentatixPair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		// Type arguments are erased, so pairs with equal components are equal whatever generics
		// they were declared with.
		if (!(o instanceof RentatixPair) || o == null) {
			return false;
		}
		@SuppressWarnings("rawtypes")
		RentatixPair p = (RentatixPair) o;
		// Null components match only null. Non-null components are compared with this pair's
		// component's equals().
		if (first == null && second == null) {
			//Both are null
			return p.first == null && p.second == null;
		} else if (first == null){
			//Only first is null
			return p.first == null && second.equals(p.second);			
		} else {
			//First is not null
			if (second == null) {
				//Only second is null, First is not null
				return first.equals(p.first) && p.second == null;
			} else {
				//Both are not null
				return first.equals(p.first) && second.equals(p.second);
			}
		}
	}


	@Override
	public int hashCode() {
		// XOR makes (a, b) and (b, a) hash alike and (x, x) hash to 0. Null maps to 0, which keeps
		// this consistent with equals().
		return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
	}

	/**
	 * Utility function to create the pair object 
	 * @param <A> Type of the first object
	 * @param <B> Type of the second object
	 * @param first First object
	 * @param second Second object
	 * @return The pair object
	 */
	public static <A, B> RentatixPair<A, B> create(A first, B second) {
		return new RentatixPair<A, B>(first, second);
	}
}
