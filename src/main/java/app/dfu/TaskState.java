package app.dfu;

/**
 * Stage of a DFU run; NothingIdling means no run is active, and the other values name single
 * stages.
 */
public enum TaskState {
    NothingIdling,              // DFU 실행 중 아님
    Initializing,               // 초기화 단계
    FileDownloading,            // DFU 파일 내려받기 단계
    StateRefreshing,            // 스마트 워치 상태 갱신 단계
    SwitchingMCUDFU,            // 스마트 워치 MCU 노드를 MCU DFU 모드로 전환하는 단계
    UpdatingMCUDFU,             // 스마트 워치 MCU 노드 DFU 수행 단계
    ReconnectingNormal,         // 정상모드 재연결 단계
    SwitchingBLEDFU,            // 스마트 워치 BLE DFU 모드로 전환하는 단계
    UpdatingBLEDFU,             // 스마트 워치 BLE 노드 DFU 수행 단계
    AttributeRefreshing,        // 스마트 워치 설정 정보 갱신 동기화 단계
    NodeRegistering             // 스마트 워치 노드 등록 단계
}
