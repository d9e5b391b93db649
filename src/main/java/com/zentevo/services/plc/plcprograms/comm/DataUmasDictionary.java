/*
 * Reads a PLC's data dictionary and application signature through the CommBean's server, using
 * Modbus function code umasCode (90) with sub-code umasGetTDict. refreshVariableInfo packs
 * variable names into the shared sndRequest buffer in batches that fit a 256-byte frame, and sends
 * each batch through RequestVariableInfos. RequestVariableInfos then walks the reply in respData
 * and writes the symbol ID, offset and address into each matching Variable through
 * MiseAjourVariable. requestDictionnaryInfos reads the signature block and sets the change flags
 * exposed by isVarSignChanged and isAppliSignChanged. Each server call replaces respData, so the
 * check and parse methods only see the most recent reply and must run after the send that produced
 * it.
 */
package com.zentevo.services.plc.plcprograms.comm;

import com.schneiderautomation.factorycast.CommBean;
import com.schneiderautomation.factorycast.MonitorRef;
import com.schneiderautomation.namespace.VerInfo;
import com.zentevo.services.plc.plcprograms.utils.MakeLongObj;
import com.zentevo.services.plc.plcprograms.utils.MakeWordObj;
import com.zentevo.services.plc.plcprograms.utils.Signature;
import com.zentevo.services.plc.plcprograms.utils.SpecificInteger;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.util.Collection;
import java.util.Iterator;

public class DataUmasDictionary {

    private static final int err_DD_BUSY = 49856;
    private static final int err_DD_MISMATCH = 50112;
    private static final int MAX_MODBUS_LENGTH = 256;
    private static final int MAX_TOPO_SIZE = 25;
    private static final int MBAP_HDRSIZE = 6;
    private static final int MAX_MBP_MSGSIZE = 250;
    /**
     * Modbus function code passed to every readModbus and readDataModbus call.
     */
    private int umasCode = 90;
    private static final long reservationID = 0L;
    private static final long umasGetPlcStatus = 4L;
    private static final int umasGetTDict = 38;
    private static final int umasDDVARIABLESINFOS = 1;
    private static final int puddDATADICTTopologicalAddressKey = 3;
    private static final int puddDATADICTIONARYTYPEIDSTRING = 9;
    private static final short located = 1;
    private static final short unlocated = 2;
    private static final int umas_GetAppliInfo = 3;
    private static final int umas_GAI_STAMPS = 3;
    private static final int DepartIndex = 10;
    /**
     * Name batch built by refreshVariableInfo; allocated lazily at 256 bytes and set back to null
     * after each successful variable-info send, so every batch starts in a fresh buffer.
     */
    private byte[] sndRequest = null;
    private byte[] respHdr = new byte[MBAP_HDRSIZE];
    /**
     * Replaced wholesale by each server reply; the parsers read it at fixed offsets, with the
     * status byte at 9 and data from DepartIndex (10).
     */
    private byte[] respData = new byte[MAX_MBP_MSGSIZE];
    private byte[] totalResp = new byte[131068];
    private Signature signAppli = null;
    private short xactID;
    private byte destID;
    private int msglen;
    private int errCode;
    private CommBean m_commBean = null;
    public MonitorRef m_ref;
    private String m_stringValue;
    private String m_address;
    private boolean fUMASSupported;
    private boolean fUMASChecked;
    private String host = null;
    private Thread startCommThread = null;
    /**
     * Set by checkSignature from Signature.compareDid and Signature.compareMid, and read back by
     * isVarSignChanged and isAppliSignChanged.
     */
    private boolean didSignatureChange = false;
    private boolean midSignatureChange = false;
    private boolean isFirstTime = true;
    /**
     * Holds errorCom[n] == n for n from 0 to 9, so the error paths that store errorCom[5] set
     * errCode to 5.
     */
    int[] errorCom;

    public DataUmasDictionary(CommBean argcomm, String passwd) {
        this.m_commBean = argcomm;
        this.signAppli = new Signature(passwd);
        this.errorCom = new int[10];
        this.errorCom[0] = 0;
        this.errorCom[1] = 1;
        this.errorCom[2] = 2;
        this.errorCom[3] = 3;
        this.errorCom[4] = 4;
        this.errorCom[5] = 5;
        this.errorCom[6] = 6;
        this.errorCom[7] = 7;
        this.errorCom[8] = 8;
        this.errorCom[9] = 9;
    }

    /**
     * A fresh Signature replaces the old one, so whatever the previous instance gathered from
     * earlier checkSignature calls is dropped.
     */
    public void setSignature(String passwd) {
        if (this.signAppli != null)
            this.signAppli = null;
        this.signAppli = new Signature(passwd);
    }

    /**
     * Charges a name against two budgets: its char length on the request side, and a fixed 43
     * bytes on the response side. Both are checked before either is increased, so a refused name
     * leaves the counters untouched. From the starting values 16 and 4, the response budget runs
     * 47, 90, 133, 176, 219, and a sixth name would reach 262 > 256. That caps a batch at five
     * names, and the names' total length at 240 chars.
     */
    protected boolean computeRequestSize(String reqData, int requestOffset, SpecificInteger lgRequest, SpecificInteger lgResp) {
        short reqDataLen;

        int respHdrLen;

        boolean ret = true;

        reqDataLen = (short)reqData.length();
        respHdrLen = 43;

        if (lgRequest.getValue() + reqDataLen > MAX_MODBUS_LENGTH) {
            ret = false;
        }
        else if (lgResp.getValue() + respHdrLen > MAX_MODBUS_LENGTH) {
            ret = false;
        }
        else
        {
            lgRequest.setInc(reqDataLen);
            lgResp.setInc(43);
        }

        return ret;
    }

    /**
     * Groups names into batches. Each batch is sent as soon as the next name no longer fits, or
     * when the list ends. Replies are written into the Variable objects themselves, so the
     * returned collection is the same one passed in.
     */
    public Collection refreshVariableInfo(Collection vector) {
        int k = 0;
        short nbRequest = 0;
        SpecificInteger lgRequest = new SpecificInteger(16);
        SpecificInteger lgResp = new SpecificInteger(4);
        Variable varTemp = null;

        // The static tree collection is refilled with the input because RequestVariableInfos walks
        // it to pair each reply record with a Variable.
        Collection treeVariables = Variable.getTreeVariables();
        treeVariables.clear();
        treeVariables.addAll(vector);

        Iterator i = vector.iterator();

        while (i.hasNext()) {
            Variable var = (Variable)i.next();
            boolean hasNext = i.hasNext();
            String variableName = new String(var.getName());

            boolean ok = computeRequestSize(variableName, k, lgRequest, lgResp);

            if (ok) {
                byte[] pVariableName;
                pVariableName = variableName.getBytes();
                if (this.sndRequest == null) {
                    this.sndRequest = new byte[MAX_MODBUS_LENGTH];
                }
                for (int l = 0; l < pVariableName.length; l++) {
                    this.sndRequest[(k++)] = pVariableName[l];
                }
                // Each name is zero-terminated. That byte is not counted by computeRequestSize.
                this.sndRequest[(k++)] = 0;
                nbRequest = (short)(nbRequest + 1);
            }

            // The last name fitted, so the batch is closed with CR LF (13, 10) and sent. The
            // counters are then reset, which keeps the check after the loop from sending the batch
            // again.
            if ((ok) && (!hasNext)) {
                this.sndRequest[(k++)] = 13;
                this.sndRequest[(k++)] = 10;
                RequestVariableInfos(treeVariables, nbRequest, varTemp);
                nbRequest = 0;
                lgRequest.setValue(16);
                lgResp.setValue(4);
                k = 0;
            } else if (!ok) {
                this.sndRequest[(k++)] = 13;
                this.sndRequest[(k++)] = 10;
                // The full batch is sent with the varTemp of its own first variable. Only
                // afterwards is varTemp set to var, which marks where the next batch's replies
                // begin in the collection.
                RequestVariableInfos(treeVariables, nbRequest, varTemp);
                varTemp = var;

                nbRequest = 0;
                lgRequest.setValue(16);
                lgResp.setValue(4);
                k = 0;

                String variableName2 = new String(var.getName());

                byte[] pvariableName2;
                // The name that did not fit is retried against empty budgets. There it fails only
                // when it is longer than 240 chars, and in that case it is left out of every
                // batch.
                boolean ok2 = computeRequestSize(variableName2, k, lgRequest, lgResp);
                if (ok2) {
                    pvariableName2 = variableName2.getBytes();
                    if (this.sndRequest == null) {
                        this.sndRequest = new byte[MAX_MODBUS_LENGTH];
                    }
                    for (int l = 0; l < pvariableName2.length; l++) {
                        this.sndRequest[(k++)] = pvariableName2[l];
                    }
                    this.sndRequest[(k++)] = 0;
                    nbRequest = (short)(nbRequest + 1);
                }
            }
        }
        if (nbRequest > 0) { // the last name began a batch of its own
            this.sndRequest[(k++)] = 13;
            this.sndRequest[(k++)] = 10;
            RequestVariableInfos(treeVariables, nbRequest, varTemp);
        }
        return vector;
    }

    /**
     * Compares bytes 0, 1 and 7 of the reply with the same bytes of the request. Any difference
     * sets errCode to -2.
     */
    public boolean CheckParentProtocolError()
    {
        if ((this.respData[0] != this.sndRequest[0]) || (this.respData[1] != this.sndRequest[1]) || (this.respData[7] != this.sndRequest[7]))
        {
            this.errCode =  -2;
            return false;
        }
        return true;
    }

    /**
     * Treats the signed byte -2 (0xFE) at offset 9 as success. Any other value there counts as
     * failure.
     */
    protected boolean CheckRequestReponse()
    {
        int offset = 9;
        boolean ret = true;

        if (this.respData[offset] != -2) {
            ret = false;
        }

        return ret;
    }

    /**
     * A status byte at offset 2 other than -2 marks an error. In that case the word in bytes 3 and
     * 4 becomes errCode and the method returns false.
     */
    public boolean CheckUMASProtocolError(boolean cr)
    {
        int i = 0;
        int err = 0;
        int busy = 0;
        int mismatch = 0;
        if (this.respData[(i + 2)] != -2)
        {
            MakeWordObj errorCode = new MakeWordObj(this.respData[(i + 3)], this.respData[(i + 4)]);
            this.errCode = errorCode.getWordValue();

            switch (this.errCode) {
                case err_DD_BUSY:
                    busy = 1;
                    break;
                case err_DD_MISMATCH:
                    mismatch = 1;
                    break;
            }

            err = 1;
        }

        if (err != 0) {
            return false;
        }

        return true;
    }

    /**
     * Reads five consecutive 4-byte values, twenty bytes in all: cid, mid, lid, did and omc. For
     * example, offset 10 reads bytes 10 to 29. cid, lid and omc are stored in the Signature. mid
     * and did are compared against it to set the two change flags. An out-of-range read lands in
     * the catch and returns false.
     */
    public boolean checkSignature(int offset) {
        MakeLongObj objLong = new MakeLongObj();

        try
        {
            objLong.setChangeValue(this.respData[offset], this.respData[(offset + 1)], this.respData[(offset + 2)], this.respData[(offset + 3)]);
            int cid = objLong.getLongValue();

            this.signAppli.setCid(cid);
            offset += 4;
            objLong.setChangeValue(this.respData[offset], this.respData[(offset + 1)], this.respData[(offset + 2)], this.respData[(offset + 3)]);
            int mid = objLong.getLongValue();

            this.midSignatureChange = this.signAppli.compareMid(mid);
            offset += 4;
            objLong.setChangeValue(this.respData[offset], this.respData[(offset + 1)], this.respData[(offset + 2)], this.respData[(offset + 3)]);
            this.signAppli.setLid(objLong.getLongValue());
            offset += 4;
            objLong.setChangeValue(this.respData[offset], this.respData[(offset + 1)], this.respData[(offset + 2)], this.respData[(offset + 3)]);

            int did = objLong.getLongValue();

            this.didSignatureChange = this.signAppli.compareDid(did);
            offset += 4;
            objLong.setChangeValue(this.respData[offset], this.respData[(offset + 1)], this.respData[(offset + 2)], this.respData[(offset + 3)]);
            this.signAppli.setOmc(objLong.getLongValue());

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }return false;
    }

    /**
     * Sends the dictionary request only while connected. Otherwise respData keeps its previous
     * content and the method still returns true.
     */
    public boolean SndRequestDictionnaryInfos()
    {
        boolean ret = true;
        int address = 0;
        byte[] data = null;
        try
        {
            if (this.m_commBean.isConnected())
                this.respData = this.m_commBean.getServer().readModbus(this.umasCode, address, umasGetTDict, data);
        }
        catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * The order matters: the reply status is checked first, and only then is the signature block
     * parsed from DepartIndex. If the send or the status check fails, errCode is set to 5.
     */
    public boolean requestDictionnaryInfos()
    {
        int i;
        try {
            i = DepartIndex;
            boolean res = SndRequestDictionnaryInfos();
            if (res) {
                res = CheckRequestReponse();
                if (!res) {
                    this.errCode = this.errorCom[5];
                    return false;
                }
                res = checkSignature(i);
            }
            else {
                this.errCode = this.errorCom[5];
            }

            return res;
        }
        catch (Exception e) {
            e.printStackTrace();
        }return false;
    }

    /**
     * Assembles the four bytes into a 32-bit value through MakeLongObj and widens it to long.
     */
    public long getOmc(byte byte1, byte byte2, byte byte3, byte byte4)
    {
        MakeLongObj objLong = new MakeLongObj(byte1, byte2, byte3, byte4);
        return objLong.getLongValue();
    }

    /**
     * Assembles two bytes into a 16-bit value through MakeWordObj.
     */
    public short getHeader(byte byte1, byte byte2)
    {
        MakeWordObj objWord = new MakeWordObj(byte1, byte2);
        return objWord.getWordValue();
    }

    /**
     * Sends no request and always reports success, so requestApplicationInfos parses whatever
     * respData holds from the last exchange.
     */
    public boolean SndRequestApplicationInfos()
    {
        boolean res = true;

        return res;
    }

    /**
     * After the status check at offset 9, reads a 32-bit value from bytes 10 to 13, a byte at 14
     * and a word from bytes 15 and 16. If the send step reports failure, errCode is set to -1.
     */
    public boolean requestApplicationInfos()
    {
        int i;

        try {
            i = 9;
            boolean res = SndRequestApplicationInfos();
            if (res) {
                res = CheckRequestReponse();
                if (!res) {
                    this.errCode = this.errorCom[5];
                    return false;
                }
                i++;
                byte valVarInit = this.respData[i];
                long omc = getOmc(this.respData[i], this.respData[(i + 1)], this.respData[(i + 2)], this.respData[(i + 3)]);
                i += 4;
                valVarInit = this.respData[i];
                i++;

                short coupleur = getHeader(this.respData[i], this.respData[(i + 1)]);
            }
            else {
                this.errCode =  -1;
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }return false;
    }

    public boolean isVarSignChanged()
    {
        return this.didSignatureChange;
    }

    public boolean isAppliSignChanged()
    {
        return this.midSignatureChange;
    }

    /**
     * Parses one variable record at the cursor and advances the cursor past it. The fixed part is
     * 18 bytes: word, 4 bytes, 4-byte type ID, 2-byte key, 1-byte value, 4-byte offset and 1-byte
     * flag. When the flag is 1, a key byte, a length byte and that many bytes of address follow.
     * For the first record, the cursor enters at 12: the symbol bytes are 12 to 17, the offset 25
     * to 28, the flag 29, the key 30, the length 31 and the text from 32.
     */
    protected boolean MiseAjourVariable(Variable var, SpecificInteger offsetCourant)
    {
        short longVar;
        short attrKey;

        MakeWordObj objWord = new MakeWordObj(this.respData[offsetCourant.getValue()], this.respData[(offsetCourant.getValue() + 1)]);
        longVar = objWord.getWordValue();
        offsetCourant.setInc(2);

        objWord.setChangeValue(this.respData[offsetCourant.getValue()], this.respData[(offsetCourant.getValue() + 1)]);
        new MakeWordObj(this.respData[(offsetCourant.getValue() + 2)], this.respData[(offsetCourant.getValue() + 3)]);

        MakeLongObj objLong = new MakeLongObj(this.respData[offsetCourant.getValue()], this.respData[(offsetCourant.getValue() + 1)], this.respData[(offsetCourant.getValue() + 2)], this.respData[(offsetCourant.getValue() + 3)]);

        // The 16-bit word and the following 32-bit value are merged into a single 64-bit symbol ID
        // by setChangeValue64.
        long symbolID = objLong.setChangeValue64(longVar, objLong.getLongValue());

        // The old symbol ID and offset are kept in the prev fields before being overwritten, so
        // callers can compare old and new.
        var.setPrevIdSymbol(var.getSymbolID());
        var.setPrevOffset(var.getOffset());
        var.setSymbolID(symbolID);

        offsetCourant.setInc(4);
        objLong.setChangeValue(this.respData[offsetCourant.getValue()], this.respData[(offsetCourant.getValue() + 1)], this.respData[(offsetCourant.getValue() + 2)], this.respData[(offsetCourant.getValue() + 3)]);
        long dataTypeID = objLong.getLongValue();

        offsetCourant.setInc(4);
        objWord.setChangeValue(this.respData[offsetCourant.getValue()], this.respData[(offsetCourant.getValue() + 1)]);
        attrKey = objWord.getWordValue();
        offsetCourant.setInc(2);
        byte attrVal = this.respData[offsetCourant.getValue()];
        offsetCourant.setInc();
        objLong.setChangeValue(this.respData[offsetCourant.getValue()], this.respData[(offsetCourant.getValue() + 1)], this.respData[(offsetCourant.getValue() + 2)], this.respData[(offsetCourant.getValue() + 3)]);
        var.setOffset(objLong.getLongValue());
        offsetCourant.setInc(4);
        byte attrKey2 = this.respData[offsetCourant.getValue()];
        offsetCourant.setInc();
        if (attrKey2 == 1) {
            attrKey2 = this.respData[offsetCourant.getValue()];
            if (attrKey2 == puddDATADICTTopologicalAddressKey) {
                offsetCourant.setInc();
                byte lgValTopo = this.respData[offsetCourant.getValue()];
                // The length byte is signed, so lengths above 127 read as negative. Those are
                // rejected, as are lengths that would run past the end of respData.
                if (lgValTopo < 0 || lgValTopo > this.respData.length - (offsetCourant.getValue() + 1)) {
                    return false;
                }
                // the address text follows its one-byte length
                var.setAddress(new String(this.respData, offsetCourant.getValue() + 1, lgValTopo));
                offsetCourant.setInc(1 + lgValTopo);
                var.setSymbolType(located);
            }
            else {
                // For any key other than the topological-address key, the value is skipped by its
                // length and the variable is marked unlocated.
                offsetCourant.setInc();
                byte lgValTopo = this.respData[offsetCourant.getValue()];
                if (lgValTopo < 0 || lgValTopo > this.respData.length - (offsetCourant.getValue() + 1)) {
                    return false;
                }
                var.setAddress("UNLOCATED");
                offsetCourant.setInc(1 + lgValTopo);
                var.setSymbolType(unlocated);
            }
        }
        return true;
    }

    /**
     * Sends the sndRequest batch with sub-function umasDDVARIABLESINFOS and the name count. On an
     * exception, errCode is set to 5 and the method returns false.
     */
    public boolean SndRequestVariableInfos(short nb)
    {
        boolean ret = true;
        int address = 0;

        try
        {
            this.respData = this.m_commBean.getServer().readDataModbus(this.umasCode, address, umasGetTDict, umasDDVARIABLESINFOS, nb, this.sndRequest);
        } catch (Exception e) {
            this.errCode = this.errorCom[5];
            ret = false;
        }

        return ret;
    }

    /**
     * Pairs the j-th reply record with the j-th Variable yielded by the collection. Pairing starts
     * at varTemp when varTemp is given, and at the first element otherwise.
     */
    public boolean RequestVariableInfos(Collection vector, short nbVar, Variable varTemp)
    {
        int i;
        SpecificInteger offsetCourant = new SpecificInteger(0);
        int trouve = 0;
        try {
            boolean res;
            if ((res = SndRequestVariableInfos(nbVar)) == true) {
                // The batch has been sent, so the buffer is dropped; refreshVariableInfo allocates
                // a new one for the next batch.
                this.sndRequest = null;
                i = DepartIndex;

                offsetCourant.setValue(i);

                byte nbRespUMAS = this.respData[offsetCourant.getValue()];
                offsetCourant.setInc();

                // The count byte at offset 10 must cover every name sent. Fewer replies abort
                // parsing before any Variable is changed.
                if (nbRespUMAS < nbVar) {
                    return false;
                }
                Variable variable = null;
                int j = 0;
                while (j < nbRespUMAS) {
                    Iterator i2 = vector.iterator();
                    while (i2.hasNext())
                    {
                        if ((varTemp == null) || ((varTemp != null) && (trouve != 0))) {
                            variable = (Variable)i2.next();
                        }
                        else {
                            // Skips ahead by identity until varTemp is reached. Once trouve is 1,
                            // later elements are taken in order. If varTemp is absent, next()
                            // throws and the catch returns false.
                            while (trouve == 0)
                            {
                                variable = (Variable)i2.next();
                                if (variable == varTemp)
                                    trouve = 1;
                            }
                        }
                        if (j >= nbRespUMAS)
                            break;
                        // A nonzero status byte skips nine bytes without touching the paired
                        // Variable. A zero status is consumed and the record is parsed.
                        i = this.respData[offsetCourant.getValue()];
                        if (i != 0)
                        {
                            offsetCourant.setInc(9);
                            j++;
                        }
                        else {
                            offsetCourant.setInc();

                            if (!MiseAjourVariable(variable, offsetCourant)) {
                                return false;
                            }
                            j++;
                        }
                    }
                }
            }
            else {
                res = false;
            }
            return res;
        } catch (Exception e1) {
            e1.printStackTrace();
        }return false;
    }

    /**
     * Prints a message for each status from -128 to -116. Any other value prints the default
     * message.
     */
    protected void errorStatusVariable(int status)
    {
        switch (status) {
        case -128:
            System.out.println("Generic error");
            break;
        case -127:
            System.out.println("Error accessing dictionary memory blocks");
            break;
        case -126:
            System.out.println("Variable or field is not found in Dictionary");
            break;
        case -125:
            System.out.println(" Variable path syntax error");
            break;
        case -124:
            System.out.println(" Variable type is not an array");
            break;
        case -123:
            System.out.println(" Array out of bounds");
            break;
        case -122:
            System.out.println("Array variable has too many subscripts");
            break;
        case -121:
            System.out.println("Array dimensions exceed the max supported");
            break;
        case -120:
            System.out.println("Uncompatible type");
            break;
        case -119:
            System.out.println("Bad TypeId value");
            break;
        case -118:
            System.out.println("Extracted bit is not supported on variable type");
            break;
        case -117:
            System.out.println("Invalid extracted bit rank");
            break;
        case -116:
            System.out.println("Unknown attribute key in");
            break;
        default:
            System.out.println("Default Generic error");
        }
    }

    /**
     * Returns the VerInfo text from the server, or null if the read throws.
     */
    public String SndVersionAppli()
    {
        String version = null;

        VerInfo infoVersion;
        try
        {
            infoVersion = this.m_commBean.getServer().readVersionAppli();
            version = new String(infoVersion.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Joins the version text before its first "/" to the stored signature, giving
     * "version/signature". When no version is read, Java string concatenation turns the null into
     * the text "null".
     */
    public String signatureChange(String passwd)
    {
        String version;
        String signature;

        signature = this.signAppli.getSignature();
        version = SndVersionAppli();
        if (version != null)
            version = version.split("/")[0];

        return version + "/" + signature;
    }
}
