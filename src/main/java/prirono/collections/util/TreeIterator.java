/*
 * Walks a RedBlackTree in ascending key order by successorOf from a start node. While valid is
 * set, cursor has not been handed out yet, so next returns it without moving; otherwise next steps
 * to the successor first, and hasNext stops once cursor is the last node. next and hasNext call
 * Preconditions.checkStateMessage with false whenever the tree's modCount differs from the copy
 * taken at construction or after remove.
 */
package prirono.collections.util;

import prirono.Preconditions;

public final class TreeIterator implements BidirectionalView
{

    private boolean valid;
    private Object cachedKey;
    private Object cachedValue;
    private int expectedModCount;
    private TreeNode first;
    private TreeNode last;
    final RedBlackTree tree;
    private TreeNode cursor;

    public TreeIterator(final RedBlackTree tree, final TreeNode start)
    {
	this.tree = tree;
	valid = true;
	cachedKey = null;
	cachedValue = null;
	expectedModCount = RedBlackTree.getModCount(tree);
	cursor = start;
	if (RedBlackTree.getSize(tree)==0)
	    {
		first = null;
		last = null;
	    }
	else
	    {
		first = RedBlackTree.firstNodeOf(tree);
		last = RedBlackTree.lastNodeOf(tree);
	    }
    }

    public Object remove()
    {
	// If nothing was returned since construction or the last remove, nothing is removed and the
	// cached value is returned.
	if (valid)
	    return cachedValue;
	valid = true;
	cachedKey = cursor.key;
	cachedValue = cursor.value;
	TreeNode remove = cursor;
	cursor = RedBlackTree.successorOf(tree, cursor);
	if (remove==first)
	    first = cursor;
	if (remove==last)
	    last = RedBlackTree.predecessorOf(tree, remove);
	TreeNode repl = RedBlackTree.removeNodeOf(tree, remove);
	expectedModCount = RedBlackTree.getModCount(tree);
	// removeNode may unlink a neighbour after swapping its entry into remove, so references to
	// that neighbour move to remove.
	if (repl==first)
	    first = remove;
	if (repl==last)
	    last = remove;
	if (repl==cursor)
	    cursor = remove;
	if (repl!=null)
	    repl.detach();
	return cachedValue;
    }

    public Object next()
    {
	if (expectedModCount!=RedBlackTree.getModCount(tree))
	    Preconditions.checkStateMessage(false, "{%]QYG"+RedBlackTree.getModCount(tree)
		+"{%]iRw"+expectedModCount
		+"{%]Xny"+RedBlackTree.getSize(tree)
		+"{%]xmO"+cursor);
	if (valid)
	    {
		valid = false;
		cachedKey = null;
		cachedValue = null;
		return cursor.key;
	    }
	else
	    {
		cursor = RedBlackTree.successorOf(tree, cursor);
		return cursor.key;
	    }
    }

    public boolean hasNext()
    {
	if (expectedModCount!=RedBlackTree.getModCount(tree))
	    Preconditions.checkStateMessage(false, "{%]QYG"+RedBlackTree.getModCount(tree)
		+"{%]iRw"+expectedModCount
		+"{%]Xny"+RedBlackTree.getSize(tree)
		+"{%]xmO"+cursor);
	if (valid)
	    return (cursor != null);
	else
	    return (cursor != last);
    }

    public Object nextValue()
    {
	next();
	return cursor.value;
    }

    public Object currentValue()
    {
	return valid?cachedValue:cursor.value;
    }

    public Object current()
    {
	return valid?cachedKey:cursor.key;
    }

    public int size()
    {
	// Size of the whole tree, not of what is left to visit.
	return RedBlackTree.getSize(tree);
    }

}
