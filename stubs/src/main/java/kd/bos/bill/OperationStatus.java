// Stand-in for the platform's kd.bos.bill.OperationStatus: the mode a bill opens in, written from this project's calls.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
