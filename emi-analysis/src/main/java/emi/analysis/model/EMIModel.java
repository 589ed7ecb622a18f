/*
 * Static checks on the two directories the tools work from. checkEMIHome accepts an existing
 * directory that contains an emi-uml-c subdirectory. checkEMIModel accepts an existing directory
 * holding uml/<name>.uml, where deduceModelName gives the name. Each returns the directory's
 * canonical path, and each rejection, including null input, is an IOException whose message names
 * the failed case.
 */
package emi.analysis.model;

import java.io.File;
import java.io.IOException;

public final class EMIModel
{
	private static final String INTERPRETER_DIR = "emi-uml-c/";

	private EMIModel()
	{
	}
	
	public final static String BUILD_DIR = "build/";
	public final static String DEFAULT_TARGET = "host";
	
	public final static String checkEMIHome(String emiHome) throws IOException
	{
		if (emiHome != null)
		{
			File emiHomeFile = new File(emiHome);
			if (emiHomeFile.exists() && emiHomeFile.isDirectory()) 
			{
				String emiHomePath = emiHomeFile.getCanonicalPath();
				// The subdirectory is built from the argument as given, not from its canonical
				// path.
				File interpreterDirFile = new File(emiHome + "/" + INTERPRETER_DIR);
				if (interpreterDirFile.exists() && interpreterDirFile.isDirectory())
				{
				    return emiHomePath;
				}
				else
				{
					throw new IOException("EMI home directory path: " + emiHome + " is not a valid EMI home (" + emiHome + "/" + INTERPRETER_DIR + " does not exist)");
				}
			}
			else
			{
				throw new IOException("EMI home directory path: " + emiHome + " does not exist");
			}
		}
		else
		{
			throw new IOException("EMI home is null");
		}
	}
	
	public final static String checkEMIModel(String emiModel) throws IOException
	{
		if (emiModel != null)
		{
			File emiModelFile = new File(emiModel);
			if (emiModelFile.exists() && emiModelFile.isDirectory()) 
			{
				String emiModelPath = emiModelFile.getCanonicalPath();
				// The name comes from the last path segment, e.g. "models/foo.emi" requires
				// models/foo.emi/uml/foo.uml.
				File umlFile = new File(emiModel + "/uml/" + deduceModelName(emiModel) + ".uml");
				if (umlFile.exists() && umlFile.isFile())
				{
				    return emiModelPath;
				}
				else
				{
					throw new IOException("EMI model: " + emiModel + " is not a valid EMI model");
				}
			}
			else
			{
				throw new IOException("EMI model: " + emiModel + " does not exist");
			}
		}
		else
		{
			throw new IOException("EMI model is null");
		}
	}

	public final static String deduceModelName(String emiModel)
	{
		// Example: "models/foo.emi" splits into ["models", "foo.emi"] and gives "foo". split drops
		// trailing empty strings, so "models/foo/" gives "foo". replace removes every ".emi" in
		// the segment, not only a suffix.
		String[] nameArray = emiModel.split("/");
		return nameArray[nameArray.length - 1].replace(".emi", "");
	}
}
