package com.welronix.system.layout;

/**
 * An InheritanceLayoutDictionary is a dictionary that combines two other
 * dictionaries. The second will inherit values from the first if it doesn't
 * have the requested value. This is useful when the values in one dictionary
 * should override those in another layout.
 * 
 * <p>
 * For example, if you have two layouts, you can create a third layout in which
 * values will fall back to one and, if neither contains the given value, to the
 * other.
 */
class InheritanceLayoutDictionary extends LayoutDictionary
{
	LayoutDictionary parentDictionary;
	LayoutDictionary childDictionary;

	InheritanceLayoutDictionary(LayoutDictionary parent, LayoutDictionary child)
	{
		parentDictionary = parent;
		childDictionary = child;
	}

	/**
	 * Gets an object from this dictionary, or from the parent if the value
	 * isn't set in this one.
	 */
	@Override
    public Object get(Object key)
	{
		// The child is checked first. A null from the child always falls through to the parent, so
		// the child cannot hide a parent value.
		Object result = childDictionary.get(key);
		if(result == null)
		{
			result = parentDictionary.get(key);
		}
		return result;
	}

	/**
	 * Returns a sub-layout dictionary. This merges the sub-dictionary in the
	 * child with the parent.
	 */
	public LayoutDictionary getDictionary(String key, boolean create)
	{
		// The parent is never asked to create a sub-dictionary. Only the child creates one, and
		// only when the parent has none.
		LayoutDictionary parentResult = parentDictionary.getDictionary(key, false);
		if(parentResult == null)
			return childDictionary.getDictionary(key, create);
		else
			return parentResult.getMergedDictionary(childDictionary.getDictionary(key, false));
	}
}
