/*
 * Sorted map kept as a red-black tree of TreeNodes ordered by the Comparison given at
 * construction; put and removeNode restore the colour rules by recolouring and rotating after each
 * link change. size counts nodes, and modCount rises on each insertion, removal and clear but not
 * when put only replaces a value; TreeIterator reads both through the package-level static
 * accessors to detect outside changes.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

public final class RedBlackTree implements MapTable
{

    private TreeNode root = null;
    private int size = 0;
    private int modCount = 0;
    private final Comparison comparator;

    public RedBlackTree(Comparison comparator)
    {
	this.comparator = comparator;
    }

    public void clear()
    {
	modCount++;
	size = 0;
	root = null;
    }

    public boolean containsKey(Object key)
    {
	return findNode(key, false)!=null;
    }

    public int copyKeys(Object[] out)
    {
	return copyKeysTo(out, 0);
    }

    // returns the previous value for the key, or null if there was none.
    public Object put(Object key, Object value)
    {
	TreeNode inserted, x, grandparent, uncle;
	int test;
	boolean ql, qn;
	if (root==null)
	    {
		root = new TreeNode(null, key, value);
		root.black = true;
		modCount++;
		size++;
		return null;
	    }
	x = root;
	while (true)
	    {
		// The walk ends at a matching key or at a node lacking the child on the needed side; test
		// keeps the last comparison, which picks that side.
		test = comparator.compare(key, x.key);
		if (test==0) // already present
		    {
			// A match replaces only the value, keeps the stored key and leaves size and modCount
			// alone, so open iterators stay valid.
			Object previous = x.value;
			x.value = value;
			return previous;
		    }
		else if ((test<0)&&(x.left!=null))
		    x = x.left;
		else if ((test>0)&&(x.right!=null))
		    x = x.right;
		else
		    break; // insert
	    }
	inserted = new TreeNode(x, key, value);
	if (test>0) x.right = inserted;
	else x.left = inserted;
	
	modCount++;
	size++;
	// While the parent and uncle are both red, both turn black, the grandparent turns red, and the
	// check repeats from the grandparent; reaching the root blackens it.
	while (true)
	    {
		x = inserted.parent;
		if (x==null)
		    {
			inserted.black = true;
			return null;
		    }
		
		if (x.black) return null;
				
		grandparent = x.parent;
		
		// x is not black, so the grandparent must be black
		uncle  = (grandparent.left==x)?grandparent.right:grandparent.left;
		if ((uncle==null)||uncle.black)
		    break;
		uncle.black = true;
		x.black = true;
		grandparent.black = false;
		
		inserted = grandparent;
	    }
	// A black or missing uncle needs rotations: if x and inserted lie on opposite sides of their
	// parents, a double rotation lifts inserted above both, otherwise one rotation at the
	// grandparent lifts x; the lifted node turns black over a red grandparent.
	grandparent.black = false;
	ql = grandparent.left==x;
	qn = x.left==inserted;
	if (ql^qn)
	    {
		rotate(x, !qn);
		rotate(grandparent, qn);
		inserted.black = true;
	    }
	else
	    {
		// Keys 1, 2, 3 in order: 3 lands red under red 2 with no uncle, ql and qn are both false,
		// so 1 rotates left and 2 becomes the black root.
		rotate(grandparent, !qn);
		x.black = true;
	    }
	return null;
    }

    private void rotate(TreeNode t3, boolean rotateLeft)
    {
	// t2, the child on the far side of the rotation, moves up and t3 becomes its child, taking
	// t2's inner subtree; the old parent's link to t3, or the root, then points at t2.
	TreeNode t1 = t3;
	TreeNode t2;
	if (rotateLeft)
	    {
		t2 = t3.right;
		t3.right = t2.left;
		if (t3.right!=null)
		    t3.right.parent = t3;
		t2.left = t3;
	    }
	else
	    {
		t2 = t3.left;
		t3.left = t2.right;
		if (t3.left!=null)
		    t3.left.parent = t3;
		t2.right = t3;
	    }
	t2.parent = t3.parent;
	t3.parent = t2;
	if (t2.parent==null)
	    root = t2;
	else if (t2.parent.left==t1)
	    t2.parent.left = t2;
	else
	    t2.parent.right = t2;
    }

    private TreeNode removeNode(TreeNode remove)
    {
	TreeNode current, inserted, x, sibling;
	boolean side;
	modCount++;
	size--;
	if (size==0)
	    {
		root = null;
		return remove;
	    }
	
	// A node with two children swaps key and value with its in-order neighbour, which has at most
	// one child, and that neighbour is unlinked instead, so the returned node carries the removed
	// entry; the parity of the new size picks successor or predecessor.
	if ((remove.left!=null)&&(remove.right!=null))
	    {
		if ((size%2)==0)
		    inserted = successorOf(remove);
		else
		    inserted = predecessorOf(remove);
		Object key = remove.key;
		remove.key = inserted.key;
		inserted.key = key;
		Object value = remove.value;
		remove.value = inserted.value;
		inserted.value = value;
		remove = inserted;
	    }
	current = (remove.left==null)?remove.right:remove.left;
	if (current!=null)
	    current.parent = remove.parent;
	if (remove.parent==null)
	    {
		// The root can only be unlinked here when it has one child, because size is still above
		// zero, so current is non-null.
		root = current;
		current.black = true;
		return remove;
	    }
	else if (remove.parent.left==remove)
	    {
		remove.parent.left = current;
	    }
	else
	    {
		remove.parent.right = current;
	    }

	// Removing a red node changes no black count, and a red child absorbs the lost black by
	// turning black.
	if (remove.black==false)
	    return remove;
	if ((current!=null)&&!current.black)
	    {
		current.black = true;	
		return remove;
	    }
	
	// Otherwise current's side is one black short; the loop pushes that deficit up from parent x
	// until a rotation or a red x absorbs it, or it passes the root.
	x = remove.parent;
	
	// [[current]] is at [[x.left]] or [[x.right]] depending on [[side]]
	while (x!=null)
	    {
		side = (x.left==current);
		sibling = side?x.right:x.left;
		
		if ((sibling!=null)&&!sibling.black)
		    {
			// A red sibling is rotated above x and swaps colour with it, so the same x is
			// rechecked with a black sibling.
			rotate(x, side);
			x.black = false;
			sibling.black = true;
			continue;
		    }
		// [[sibling]] is black now
		
		if (side) // last node was on the left
		    {
			if ((sibling.right!=null)&&(!sibling.right.black))
			    {
				// A red far nephew ends the loop with one rotation at x: the sibling takes x's
				// colour, and x and that nephew turn black.
				sibling.black = x.black;
				x.black = true;
				sibling.right.black = true;
				rotate(x, true);
				return remove;
			    }
			else if ((sibling.left!=null)&&(!sibling.left.black))
			    {
				// A red near nephew is rotated into the sibling's place, taking x's colour, before
				// the same rotation at x.
				sibling.left.black = x.black;
				x.black = true;
				rotate(sibling, false);
				rotate(x, true);
				return remove;
			    }
		    }
		else // last node was on the right of the parent
		    {
			if ((sibling.left!=null)&&(!sibling.left.black))
			    {
				sibling.black = x.black;
				x.black = true;
				sibling.left.black = true;
				rotate(x, false);
				return remove;
			    }
			else if ((sibling.right!=null)&&(!sibling.right.black))
			    {
				sibling.right.black = x.black;
				x.black = true;
				rotate(sibling, true);
				rotate(x, side);
				return remove;
			    }
		    }
		// sibling can be made red
		sibling.black = false;
		// a red parent takes the missing black
		if (!x.black)
		    {
			x.black = true;
			return remove;
		    }
		// the missing black moves up to x
		current = x;
		x = x.parent;
	    }
	return remove;
    }

    private TreeNode successorOf(TreeNode node)
    {
	TreeNode result;
	if (node.right==null)
	    {
		while ((node.parent!=null)&&(node.parent.right==node))
		    node = node.parent;
		result = node.parent;
	    }
	else
	    {
		result = node.right;
		while (result.left!=null)
		    result = result.left;
	    }
	return result;
    }

    private TreeNode predecessorOf(TreeNode node)
    {
	TreeNode result;
	if (node.left==null)
	    {
		while ((node.parent!=null)&&(node.parent.left==node))
		    node = node.parent;
		result = node.parent;
	    }
	else
	    {
		result = node.left;
		while (result.right!=null)
		    result = result.right;
	    }
	return result;
    }

    private TreeNode findNode(Object key, boolean nearest)
    {
	TreeNode node = root;
	if (size==0)
	    return null;
	while (true)
	    {
		int test = comparator.compare(key, node.key);
		if (test==0) 
		    return node;
		else if (test<0)
		    {
			if (node.left==null)
			    return nearest?node:null;
			node = node.left;
		    }
		else if (test>0)
		    {
			if (node.right==null)
			    return nearest?node:null;
			node = node.right;
		    }
	    }
    }

    public Object remove(Object key)
    {
	TreeNode node = root;
	if (size==0)
	    return null;
	while (true)
	    {
		int test = comparator.compare(key, node.key);
		// removeNode may unlink a neighbour node, but that node holds the removed entry after the
		// swap, so its value is the one returned.
		if (test==0) 
		    return removeNode(node).detach().value;
		else if (test<0)
		    {
			if (node.left==null)
			    return null;
			node = node.left;
		    }
		else if (test>0)
		    {
			if (node.right==null)
			    return null;
			node = node.right;
		    }
	    }
    }

    public Object transform(Object key)
    {
	TreeNode element = findNode(key, false);
	return element==null?null:element.value;
    }

    public int copyKeysTo(Object[] array, int offset)
    {
	// Keys go out in ascending order from offset; the array needs size slots past offset, and size
	// is returned.
	BidirectionalIterator i = first();
	while (i.hasNext())
	    {
		array[offset] = i.next();
		offset++;
	    }	
	return size;
    }

    public Object[] toArray()
    {
	Object[] result = new Object[size];
	copyKeysTo(result, 0);
	return result;
    }

    public Object firstKey()
    {
	return firstNode().key;
    }

    private TreeNode firstNode()
    {
	TreeNode node;
	if (size==0)
	    throw new NoSuchElementException();
	node = root;
	while (node.left!=null)
	    node = node.left;
	return node;
    }

    public Object lastKey()
    {
	return lastNode().key;
    }

    private TreeNode lastNode()
    {
	TreeNode node;
	if (size==0)
	    throw new NoSuchElementException();
	node = root;
	while (node.right!=null)
	    node = node.right;
	return node;
    }

    public BidirectionalView first()
    {
	// firstNode would throw on an empty tree, so the shared EMPTY view is returned instead.
	return (size==0)?BidirectionalView.EMPTY:new TreeIterator(this, firstNode());
    }

    public CollectionCursor iterator()
    {
	return first();
    }

    public BidirectionalView last()
    {
	return first();
    }

    public BidirectionalIterator reverseIterator()
    {
	return last();
    }

    public BidirectionalIterator listIterator()
    {
	return first();
    }

    public boolean isEmpty()
    {
	return size==0;
    }

    public int size()
    {
	return size;
    }

    public void putAll(MapCollection map)
    {
	// Each key is copied with its value from currentValue, and existing keys have their value
	// overwritten.
	BidirectionalIterator i = map.reverseIterator();
	while (i.hasNext())
	    put(i.next(), i.currentValue());
    }

    // TreeIterator support:

    static int getModCount(RedBlackTree tree)
    {
	return tree.modCount;
    }

    static int getSize(RedBlackTree tree)
    {
	return tree.size;
    }

    static TreeNode removeNodeOf(RedBlackTree tree, TreeNode node)
    {
	return tree.removeNode(node);
    }

    static TreeNode firstNodeOf(RedBlackTree tree)
    {
	return tree.firstNode();
    }

    static TreeNode lastNodeOf(RedBlackTree tree)
    {
	return tree.lastNode();
    }

    static TreeNode successorOf(RedBlackTree tree, TreeNode node)
    {
	return tree.successorOf(node);
    }

    static TreeNode predecessorOf(RedBlackTree tree, TreeNode node)
    {
	return tree.predecessorOf(node);
    }

    public boolean equals(Object o)
    {
	if ((o==null)||(!(o instanceof RedBlackTree)))
	    return false;
	if (this==o)
	    return true;
	RedBlackTree t = (RedBlackTree)o;
	// Keys are matched pairwise in order by identity or by this tree's comparator, and values by
	// identity or equals, so a=1 and a=null differ.
	if (size!=t.size)
	    return false;
	if (size==0)
	    return true;
	BidirectionalIterator i = last();
	BidirectionalIterator j = t.last();
	while (true)
	    {
		if ((!i.hasNext())||(!j.hasNext()))
		    return true;
		Object key1 = i.next();
		Object key2 = j.next();
		if ((key1!=key2)&&(comparator.compare(key1, key2)!=0))
		    return false;
		Object value1 = i.currentValue();
		Object value2 = j.currentValue();
		if ((value1!=value2)&&((value1==null)||(!value1.equals(value2))))
		    return false;
	    }
    }


}
