/*
 * Runs ten doTest workers in parallel, one thread each, and waits for all of them to finish; each
 * worker's index selects its own server port.
 */
package garvotec.test.session;

public class NewMAKDMultipleClientServer {
    public static void main(String args[]) throws Exception {
        int threadNum = 10;
        Thread[] t = new Thread[threadNum];
        for(int i=0;i<threadNum;i++){
            t[i] = new Thread(new doTest(i));
            t[i].start();
        }
        // join() keeps main alive until every worker has finished.
        for(int i=0;i<threadNum;i++){
            t[i].join();
        }
    }
}
