/*
 * Sends each record to the partition whose number equals its Integer key, so keys must lie in 0 to
 * numPartitions-1.
 */
package cn.elrovan.dasuan;

import org.apache.spark.Partitioner;

public class MyPartitioner extends Partitioner{
    private int numPartition;
    public MyPartitioner(int num){
        this.numPartition=num;
    }

    @Override
    public int numPartitions() {
        return this.numPartition;
    }

    @Override
    public int getPartition(Object key) {
        return (int)key;
    }
}
