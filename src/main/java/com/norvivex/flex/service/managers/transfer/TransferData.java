package com.norvivex.flex.service.managers.transfer;

public class TransferData {

    public int      status;
    public int      progress;
    public String   filePath;
}
