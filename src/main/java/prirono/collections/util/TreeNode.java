/*
 * Node of RedBlackTree holding links, colour, key and value; a new node starts red.
 */
package prirono.collections.util;

public final class TreeNode
{
    TreeNode left; TreeNode right; boolean black = false; // childs
    TreeNode parent;                               // parent
    Object key;                                    // key
    Object value;                                  // value

    public TreeNode(final TreeNode parent, final Object key, final Object value)
    {
	this.parent = parent;
	this.key = key;
	this.value = value;
    }

    public TreeNode detach()
    {
	// Clears all three links, so the unlinked node keeps no references into the tree.
	this.parent = null;
	this.left = null;
	this.right = null;
	return this;
    }

    public String toString()
    {
	return (black?"B ":"R ")+key+"="+value;
    }

}
