package migs.batchline;

import java.util.Properties;

/** 
* The root processor for Batch Loading
* 
*/
public class CSVTransaction
{
    /** The supported operation formats */
    public static final String[] DOFORMATS = {"BATCHLINESTANDARD","BATCHLINECUSTOM1"};
    
    /**
     * Perform the Batch Transaction using the identified BATCHLOADER_DOFORMAT.
     * <p>
     *
     * @param doString transaction string
     * @param testOnly is a test only
     * @param options the options
     * @return Result of action within String[]
     */
    public String[] process(String doString, boolean testOnly, Properties options)
    {
        /** Validate given options and map to the embedded transaction structure */
        if (options==null)
            return new String[]{"ERR-BATCHLOADER,L001: Invalid BATCHLOADER_DOFORMAT,"+doString,"",""};
        /** Route to the formater string given */
        String doFormat = options.getProperty("BATCHLOADER_DOFORMAT"); 
        // Names are matched case-insensitively. A null or unrecognised format falls through to the
        // same three-element error result as a null options set: the message, then two empty
        // strings.
        if (doFormat!=null && doFormat.equalsIgnoreCase("BATCHLINECUSTOM1") )
            return (new CSVBatchLineCustom1()).process(doString, testOnly, options);
        // Checked only after CUSTOM1 fails, so at most one processor runs.
        if (doFormat!=null && doFormat.equalsIgnoreCase("BATCHLINESTANDARD") )
            return (new CSVBatchLineStandard()).process(doString, testOnly, options);
        
        /** If reached, then invalid format */
        return new String[]{"ERR-BATCHLOADER,L001: Invalid BATCHLOADER_DOFORMAT,"+doString,"",""};
    }

}
