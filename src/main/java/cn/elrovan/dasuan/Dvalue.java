/*
 * Computes, for each distinct value of an id column, the millisecond gap between each row's time
 * and the previous row's time within that id. The private pretreatment step gives each id its own
 * Spark partition through MyPartitioner. timeDiff then sorts each partition by time and fills two
 * placeholder columns, diff and group, with the gap and the partition index. Columns are addressed
 * by name, and the time column may hold Timestamps or strings in the pattern used below.
 */
package cn.elrovan.dasuan;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.functions;

import scala.Tuple2;

public class Dvalue implements Serializable{

    //data pretreatment
    private JavaRDD<Row> pretreatment(DataFrame df, final String idColumn){
        // Distinct id values are collected to the driver, and each value's list position becomes
        // its partition number, so n distinct ids give partitions 0 to n-1.
        JavaRDD<Object> rdd= df.select(df.col(idColumn)).distinct().javaRDD().map(new Function<Row, Object>() {
            @Override
            public Object call(Row row) throws Exception {
                return row.get(row.fieldIndex(idColumn));
            }
        });
        List<Object> list=rdd.collect();
        final int partitionSize=list.size();
        df.registerTempTable("temp");
        Column idCol=df.col(idColumn);
        Column partitionID=null;
        // Builds one chained CASE WHEN column that maps each id value to its list index; for
        // example, ids 7 and 9 collected in that order map to 0 and 1.
        for(int i=0;i<partitionSize;i++){
            Column cond=idCol.equalTo(list.get(i));
            partitionID=(partitionID==null)?functions.when(cond,i):partitionID.when(cond,i);
        }
        DataFrame sDF=df.withColumn("partitionID",partitionID);
        //sourceRDD has been split by time series label;
        JavaRDD<Row> sourceRDD=sDF.javaRDD().mapPartitionsToPair(new PairFlatMapFunction<Iterator<Row>, Integer, Row>() {
            @Override
            public Iterable<Tuple2<Integer, Row>> call(Iterator<Row> iterator) throws Exception {
                List<Tuple2<Integer, Row>> list=new ArrayList<>();
                while(iterator.hasNext()){
                    Row row=iterator.next();
                    // The partitionID value is read back through its string form so it becomes the
                    // Integer key that MyPartitioner uses directly as the partition number.
                    list.add(new Tuple2<Integer, Row>(Integer.valueOf(row.get(row.fieldIndex("partitionID")).toString()),row));
                }
                return list;
            }
        }).partitionBy(new MyPartitioner(partitionSize)).map(new Function<Tuple2<Integer,Row>, Row>() {
            @Override
            public Row call(Tuple2<Integer, Row> tuple2) throws Exception {
                // Keys are dropped after the shuffle, and the rows keep their partitionID column
                // as the last field.
                return tuple2._2;
            }
        });
        return sourceRDD;
    }

    //split by time difference
    public DataFrame timeDiff(DataFrame df, final String timeColumn, String idColumn) throws MyException {
        if(timeColumn==null||idColumn==null)
        throw new MyException("Illegal input value");
        // diff and group start as casts of the id column only so the schema gains a Long and an
        // Integer column at the end; their values are replaced per row below.
        DataFrame d=df.withColumn("diff",df.col(idColumn).cast("Long")).withColumn("group",df.col(idColumn).cast("Integer"));
        // columnSize counts diff and group, so columnSize-2 is the number of original columns; the
        // partitionID column added by pretreatment lies after them and is not copied.
        final int columnSize=d.columns().length;
        JavaRDD<Row> sourceData=pretreatment(d,idColumn);
        //calculate time difference
        JavaRDD<Row> rdd=sourceData.mapPartitionsWithIndex(new Function2<Integer, Iterator<Row>, Iterator<Row>>() {
            @Override
            public Iterator<Row> call(Integer index, Iterator<Row> iterator) throws Exception {
                Object preTime=null;
                List<Row> retList=new ArrayList<>();
                // Rows arrive in the shuffle's fetch order, so they are sorted by time first;
                // Timestamps and strings in the format below both sort in time order.
                List<Row> rows=new ArrayList<>();
                while(iterator.hasNext())
                    rows.add(iterator.next());
                Collections.sort(rows, new Comparator<Row>() {
                    @Override
                    public int compare(Row a, Row b) {
                        return ((Comparable)a.get(a.fieldIndex(timeColumn))).compareTo(b.get(b.fieldIndex(timeColumn)));
                    }
                });
                iterator=rows.iterator();
                while(iterator.hasNext()){
                    Row curRow=iterator.next();
                    Object curTime=curRow.get(curRow.fieldIndex(timeColumn));
                    // The first row of each partition is compared with itself, so its gap is 0.
                    if(null==preTime)
                        preTime=curRow.get(curRow.fieldIndex(timeColumn));
                    long between=0l;
                    if(curTime instanceof String){
                        // String times are parsed with this pattern, so rows at 10:00:00.000 and
                        // 10:00:01.500 give a gap of 1500 milliseconds.
                        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        between=(dateFormat.parse((String)curTime).getTime()-dateFormat.parse((String)preTime).getTime());
                    }else{
                        between=((Timestamp)curTime).getTime()-((Timestamp)preTime).getTime();
                    }
                    preTime=curTime;
                    List<Object> values=new ArrayList<Object>();
                    for(int i=0;i<columnSize-2;i++){
                        values.add(curRow.get(i));
                    }
                    values.add(new Long(between));
                    // index is the partition number, which equals the id's position in the
                    // collected list, so it becomes the group value.
                    values.add(index);
                    Row row=RowFactory.create(values.toArray());
                    retList.add(row);
                }
                return retList.iterator();
            }
        },true);
        // The rows match d's schema: the original columns, then the Long gap in diff and the
        // Integer index in group.
        return df.sqlContext().createDataFrame(rdd,d.schema());
    }
}
