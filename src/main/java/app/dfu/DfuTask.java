/*
 * Holds a DFU task's numeric id and display name, plus a fixed three-value array, and renders the
 * pair as text.
 */
package app.dfu;

/**
 * DfuTask.java - DFU 작업 정보 클래스
 *
 */
public class DfuTask {
    public static final int[] STEP_VALUES = { 5, 20, 65 };  // 5 + 20 + 65 = 90
    //------------------------------------------------------------------------------------------
    // 속성
    //------------------------------------------------------------------------------------------
    public int taskId;
    public String taskName;

    //------------------------------------------------------------------------------------------
    // 생성자 (Constructor)
    //------------------------------------------------------------------------------------------
    public DfuTask() {
        // The no-argument form starts with id 0 and an empty name instead of null, so toString
        // prints "DfuTask(0, )".
        super();
        taskId = 0;
        taskName = "";
    }

    /**
     * The name is stored as given; a null name is printed as "null" by String.format in toString.
     */
    public DfuTask(int taskId, String taskName) {
        this.taskId = taskId;
        this.taskName = taskName;
    }

    //------------------------------------------------------------------------------------------
    // public 메소드 (public Method)
    //------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // For example, id 3 and name "ble" give "DfuTask(3, ble)".
        return String.format("DfuTask(%d, %s)", taskId, taskName);
    }
}
