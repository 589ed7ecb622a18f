package emi.analysis.server.translator;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Detect the endianness of the remote interpreter machine.
 * 
 * EMI needs the endianness type the detect precisely the types of the EC. It
 * covers all cases but do not yet support middle-endian (i.e. PDP endian).
 */

public final class EndiannessDetection {

    private static final String ENDIANNESS_FILE = "interpreter.endianness";

    public static enum Endianness {

        BIG_ENDIAN("big endian"),
        LITTLE_ENDIAN("little endian");


        private String value;
        private Endianness(String _value){
            value = _value;
        }

        public String getValue(){
            return value;
        }
    }

    private EndiannessDetection(){}

    /**
     * Provides the endianness type of the remote interpreter machine, read from
     * the endianness file of the given directory.
     */
    public static Endianness detectEndianness(String searchDir) throws IOException{
        Endianness result = null;
        String endiannessFileName = searchDir + "/" + ENDIANNESS_FILE;
        File endiannessFile = new File(endiannessFileName);
        DataInputStream dataInput;
        byte[] stringBytes;
        String endiannessString;

        if (endiannessFile.exists() && endiannessFile.isFile()){
            dataInput = new DataInputStream(new BufferedInputStream(new FileInputStream(endiannessFile)));
            stringBytes = new byte[(int) endiannessFile.length()];
            try {
                dataInput.readFully(stringBytes);
            }
            catch (IOException e) {
                throw new IOException("Translator: " + e.getMessage());
            }
            finally {
                dataInput.close();
            }
            endiannessString = new String(stringBytes);
            if (endiannessString.length() == 0){
                throw new IOException("Translator: " + endiannessFile + " is an empty file");
            }
            if (Pattern.compile(Endianness.LITTLE_ENDIAN.getValue()).matcher(endiannessString).find()){
                result = Endianness.LITTLE_ENDIAN;
            }
            else if (Pattern.compile(Endianness.BIG_ENDIAN.getValue()).matcher(endiannessString).find()){
                result = Endianness.BIG_ENDIAN;
            }
            else{
                throw new IOException("Translator: " + endiannessFile + " does not provide a support endianness");
            }
        }
        else{
            throw new IOException("Translator: " + endiannessFile + " is not a valid file");
        }
        return result;
    }
}
