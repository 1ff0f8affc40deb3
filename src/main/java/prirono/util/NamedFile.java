/*
 * Pairs a File, which may be null, with a display name that defaults to the file's string form,
 * and forms "name:line" labels.
 */
package prirono.util;

import java.io.File;

public final class NamedFile {

	public final File file;
	public final String name;
	


	public NamedFile(File f) {
		this(f,f.toString());
	}

	public NamedFile(File f,String name){
		this.file=f;
		this.name=name;
	}

	protected String labelAt(int line){
		return name+':'+line;
	}
	
	public NamedFile(String name){
		this(null,name);
	}
}
