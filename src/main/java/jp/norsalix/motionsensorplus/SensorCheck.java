/*
 * Keeps a ring buffer of the last array_num samples of one sensor axis and reports movement when
 * the newest sample falls outside the buffer average plus or minus the threshold. Until the buffer
 * is full, isMove always reports movement.
 */
package jp.norsalix.motionsensorplus;

class SensorCheck {
            int index=0;
            int count=0;
            float current_value=0;
            float [] buff;
            int array_num;
            float threshold;

            public SensorCheck(int max_num,float _threshold){
                array_num = max_num;
                threshold = _threshold;
                buff = new float[array_num];

            }
            /**
             * index wraps to 0 at array_num, overwriting the oldest sample, and count stops at
             * array_num, so once the buffer is full getAve averages every slot.
             */
            void add(float value){
                current_value=value;
                buff[index] = value;
                index++;
                count++;
                if(index>=array_num){
                    index=0;
                }
                if(count >= array_num) {
                    count = array_num;
                }
            }

            float getAve() {
                if(count == 0){
                    return 0;
                }
                float ave=0;
                for(int i =0; i<count;i++){
                    ave+=buff[i];
                }
                return ave/count;
            }

            // Treated as moving until the buffer is full
            boolean isMove() {
                if(count==array_num){
                    float ave =getAve();
                    // Example: with a threshold of 0.5 and an average of 9.8, a value of 10.2
                    // counts as still and 10.4 as movement; the average includes the newest sample
                    // itself.
                    if ((current_value >= (ave - threshold)) && (current_value <= (ave + threshold))) {
                        return false;
                    }
                }
                return true;
            }
        }
