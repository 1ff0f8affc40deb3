/*
 * A problem identifier with an optional list of string arguments. It is read from and written to
 * an XML element named "pitem", which holds one "parg" child per argument, each carrying its value
 * in an "arg" attribute. toString renders the item as id{a,b}. A null args array means there are
 * no arguments, and toString, getArg and toXml all treat it that way.
 */
package prirono;

import prirono.collections.util.BaseCollection;
import prirono.collections.util.CollectionCursor;
import prirono.util.LocatedException;
import prirono.util.TextBuffer;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlSerializable;

public final class ProblemItem implements XmlSerializable
{
	public final String problemId;
	public final String[]  args;

	public static ProblemItem parse(final AbstractXmlNode node)
	   throws LocatedException
	{
		node.checkName("pitem");
		final BaseCollection pargs = node.getChildren("parg");
		// With no "parg" children, args stays null rather than becoming an empty array, so parse
		// never produces a zero-length args.
		String[]        args  = null;
		if(!pargs.isEmpty())
		{
			args = new String[pargs.size()];
			final CollectionCursor searcher = pargs.iterator();
			// The loop runs for the collection's size and calls next that many times, reading the
			// arguments in the collection's iteration order.
			for(int i = 0; i < args.length; i++)
			{
				args[i] = ((AbstractXmlNode)searcher.next()).requireAttribute("arg");
			}
		}
		// The "problemid" attribute is required only after all arguments have been read.
		return new ProblemItem(node.requireAttribute("problemid"), args);
	}

	@Override
	public String toString()
	{
		final TextBuffer buffer = new TextBuffer();
		buffer.appendOrNull(problemId);
		if(args != null)
		{
			buffer.appendOrNull("{");
			for(int i = 0; i < args.length; i++)
			{
				// Commas go only between arguments: args {"a","b"} with id "x" renders as x{a,b}.
				if(i != 0) buffer.appendOrNull(",");

				buffer.appendOrNull(args[i]);
			}

			buffer.appendOrNull("}");
		}

		return buffer + "";
	}

	public String getArg(final int index, final String dflt)
	{
		// Returns dflt both when there are no args and when the index is past the end: with args
		// {"a"}, getArg(1, "d") gives "d".
		return args != null && index < args.length ? args[index] : dflt;
	}

	@Override
	public XmlNode toXml()
	{
		final XmlNode node = new XmlNode("pitem");
		node.setAttribute("problemid", problemId);
		if(args != null)
		{
			for(int i = 0; i < args.length; i++)
			{
				// One "parg" child is written per argument in array order, the same order parse
				// reads them back.
				node.addChild(new XmlNode("parg").setAttribute("arg", args[i]));
			}
		}

		return node;
	}

	public ProblemItem(final String problemId, final String[] problemArgs)
	{
		this.problemId = problemId;
		// The array is stored as given, so changes the caller makes to it later show through args.
		this.args = problemArgs;
	}
}
