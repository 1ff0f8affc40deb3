package prirono.osa2;

import prirono.ProblemReport;

/** information about an error cause, such as its error number and arguments */
public final class Problem
{   private final ProblemReport source;
    /**
     * Fixed at construction; ProblemFactory.create passes "".
     */
    private final String message;

    /** returns a description of the error that occurred */
    public String getMessage()
    {   return message;
    }
    
    /** get the number of the error that occurred */
    public int getErrorCode(){
    	return source.errorNumber;
    }
    
    public boolean isEmpty()
    {   return source.isEmpty();
    }

    /** true if the report contains the given problem id */
    public boolean hasProblemId(String id)
    {   return source.hasItem(id);
    }


    @Override
    public String toString(){
    	return source.toString();
    }

    /**
     * Zero when the id's argument array is null. argumentsOf is looked up twice.
     */
    public int numArguments(String id)
	{   return source.findItem(id).args == null ? 0 : source.findItem(id).args.length;
	}

    /** get an argument of the given problem id
     * @param	id		problem id
     * @param 	index	position of the argument
     */
	public String getArgument(String id, int index)
	{   return source.findItem(id).getArg(index,null);
	}


    /**
     * Created from within this package, for example by ProblemFactory.create.
     */
    protected Problem(ProblemReport source,String message)
    {   this.source = source;
        this.message = message;
    }

}
