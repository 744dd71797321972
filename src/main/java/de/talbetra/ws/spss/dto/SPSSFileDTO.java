package de.talbetra.ws.spss.dto;

import de.talbetra.ws.spss.util.SPSSCompression;
import de.talbetra.ws.spss.util.SPSSPageEncoding;

import java.util.ArrayList;
import java.util.List;

/**
 * An SPSS file: its dictionary, its data and the errors met while reading or writing it
 */
public class SPSSFileDTO {

    private String filepath;

    private String password;

    private int hFile;

    private boolean u8;

    private String fileIdString;

    private SPSSCompression compression;

    private int numberOfVariables;

    private long numberOfCases;

    private long estimatedNofCases;

    private long caseSize;

    private String caseWeightVar;

    private int dateNumOfElements;

    private long dateInfo;

    private String fileEncoding;

    private int fileCodePage;

    private SPSSPageEncoding interfaceEncoding;

    private String multRespDefsEx;

    private String varSets;

    private List<SPSSValueLabelDTO> attributes = new ArrayList<>();

    private List<SPSSVarDTO> variables = new ArrayList<>();

    private List<List<Object>> dataMatrix = new ArrayList<>();

    private String dataMatrixJson;

    private List<SPSSErrorDTO> errors = new ArrayList<>();

    /**
     * Empty file, as Gson builds it from JSON
     */
    public SPSSFileDTO() {
    }

    /**
     * @param filepath path of the file
     */
    public SPSSFileDTO(String filepath) {
        this.filepath = filepath;
    }

    /**
     * @return path of the file
     */
    public String getFilepath() {
        return filepath;
    }

    /**
     * @param filepath path of the file
     */
    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    /**
     * @return password of an encrypted file, empty for none
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password password of an encrypted file, empty for none
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return handle of the open file
     */
    public int gethFile() {
        return hFile;
    }

    /**
     * @param hFile handle of the open file
     */
    public void sethFile(int hFile) {
        this.hFile = hFile;
    }

    /**
     * @return whether the file was opened in UTF-8 mode
     */
    public boolean isU8() {
        return u8;
    }

    /**
     * @param u8 whether the file was opened in UTF-8 mode
     */
    public void setU8(boolean u8) {
        this.u8 = u8;
    }

    /**
     * @return id string (file label)
     */
    public String getFileIdString() {
        return fileIdString;
    }

    /**
     * @param fileIdString id string (file label)
     */
    public void setFileIdString(String fileIdString) {
        this.fileIdString = fileIdString;
    }

    /**
     * @return compression
     */
    public SPSSCompression getCompression() {
        return compression;
    }

    /**
     * @param compression compression
     */
    public void setCompression(SPSSCompression compression) {
        this.compression = compression;
    }

    /**
     * @return number of variables
     */
    public int getNumberOfVariables() {
        return numberOfVariables;
    }

    /**
     * @param numberOfVariables number of variables
     */
    public void setNumberOfVariables(int numberOfVariables) {
        this.numberOfVariables = numberOfVariables;
    }

    /**
     * @return number of cases
     */
    public long getNumberOfCases() {
        return numberOfCases;
    }

    /**
     * @param numberOfCases number of cases
     */
    public void setNumberOfCases(long numberOfCases) {
        this.numberOfCases = numberOfCases;
    }

    /**
     * @return estimated number of cases
     */
    public long getEstimatedNofCases() {
        return estimatedNofCases;
    }

    /**
     * @param estimatedNofCases estimated number of cases
     */
    public void setEstimatedNofCases(long estimatedNofCases) {
        this.estimatedNofCases = estimatedNofCases;
    }

    /**
     * @param caseSize size of one case
     */
    public void setCaseSize(long caseSize) {
        this.caseSize = caseSize;
    }

    /**
     * @param caseWeightVar name of the case weight variable
     */
    public void setCaseWeightVar(String caseWeightVar) {
        this.caseWeightVar = caseWeightVar;
    }

    /**
     * @param dateNumOfElements number of date info elements
     */
    public void setDateNumOfElements(int dateNumOfElements) {
        this.dateNumOfElements = dateNumOfElements;
    }

    /**
     * @param dateInfo date info
     */
    public void setDateInfo(long dateInfo) {
        this.dateInfo = dateInfo;
    }

    /**
     * @param fileEncoding encoding of the file
     */
    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    /**
     * @param fileCodePage code page of the file
     */
    public void setFileCodePage(int fileCodePage) {
        this.fileCodePage = fileCodePage;
    }

    /**
     * @param interfaceEncoding interface encoding of the library
     */
    public void setInterfaceEncoding(SPSSPageEncoding interfaceEncoding) {
        this.interfaceEncoding = interfaceEncoding;
    }

    /**
     * @return multiple response set definitions
     */
    public String getMultRespDefsEx() {
        return multRespDefsEx;
    }

    /**
     * @param multRespDefsEx multiple response set definitions
     */
    public void setMultRespDefsEx(String multRespDefsEx) {
        this.multRespDefsEx = multRespDefsEx;
    }

    /**
     * @return variable set definitions
     */
    public String getVarSets() {
        return varSets;
    }

    /**
     * @param varSets variable set definitions
     */
    public void setVarSets(String varSets) {
        this.varSets = varSets;
    }

    /**
     * @return file attributes, an array element named name[n]
     */
    public List<SPSSValueLabelDTO> getAttributes() {
        return attributes;
    }

    /**
     * @return variables in file order
     */
    public List<SPSSVarDTO> getVariables() {
        return variables;
    }

    /**
     * @return cases, each a list of values in variable order
     */
    public List<List<Object>> getDataMatrix() {
        return dataMatrix;
    }

    /**
     * @param dataMatrixJson data matrix as JSON
     */
    public void setDataMatrixJson(String dataMatrixJson) {
        this.dataMatrixJson = dataMatrixJson;
    }

    /**
     * @return errors of the library calls
     */
    public List<SPSSErrorDTO> getErrors() {
        return errors;
    }
}
