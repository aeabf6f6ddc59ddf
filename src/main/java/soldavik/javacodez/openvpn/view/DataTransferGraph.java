package soldavik.javacodez.openvpn.view;

public class DataTransferGraph {
    // one point of traffic: bytes up and down at a time
    public static class GraphData {
        private int up, upTime, down, downTime;

        public void setUp(int bytes, int time) {
            up = bytes;
            upTime = time;
        }

        public void setDown(int bytes, int time) {
            down = bytes;
            downTime = time;
        }
    }
}
