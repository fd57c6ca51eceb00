/*
 * Splits time-stamped rows into sessions, or into per-id time gaps, addressing columns by
 * position. pretreatment gives each distinct value of an integer id column its own partition
 * through MyPartitioner and sorts that partition by time. timeRange walks each partition in order
 * and starts a new session when the gap to the previous row exceeds range, prefixing every row
 * with a string session ID. byTimeRange runs timeRange on the input's own partitions, while
 * byTimeRangeWithGroup runs it on the per-id partitions. timeDiff uses the per-id partitions to
 * output each row's gap to the previous row.
 */
package cn.elrovan.dasuan;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

import scala.Tuple2;

public class Sessionize implements Serializable{


    DataFrame visDF=null;

    //data pretreatment
    private JavaRDD<Row> pretreatment(DataFrame df, final int idColumn, final int timeColumn){
        // Only int ids work here, since each is read with getInt, and their collected order fixes
        // each id's partition number.
        JavaRDD<Integer> rdd=df.select(df.columns()[idColumn]).distinct().javaRDD().map(new Function<Row, Integer>() {
            @Override
            public Integer call(Row row) throws Exception {
                // the selected row holds only the id column
                return row.getInt(0);
            }
        });
        List<Integer> list=rdd.collect();
        final int partitionSize=list.size();
        df.registerTempTable("temp");
        // The ids are written as literals into a SQL CASE expression on the temp table that maps
        // the i-th collected id to i; for ids 4 and 8 this reads case t.id when 4 then 0 when 8
        // then 1 end.
        String sql="select *, (case t."+df.columns()[idColumn];
        for(int i=0;i<partitionSize;i++){
            sql=sql+" when "+list.get(i)+" then "+i;
        }
        sql=sql+" end ) partitionID from temp t";
        DataFrame sDF=df.sqlContext().sql(sql);
        // partitionID is the last column of the SQL result, so its position is the column count
        // minus one.
        final int partitionIDColumn=sDF.columns().length-1;
        //sourceRDD has been split by time series label;
        JavaRDD<Row> sourceRDD=sDF.javaRDD().mapPartitionsToPair(new PairFlatMapFunction<Iterator<Row>, Integer, Row>() {
            @Override
            public Iterable<Tuple2<Integer, Row>> call(Iterator<Row> iterator) throws Exception {
                List<Tuple2<Integer, Row>> list=new ArrayList<>();
                while(iterator.hasNext()){
                    Row row=iterator.next();
                    // The key is parsed from the value's string form, and MyPartitioner uses it
                    // directly as the target partition.
                    list.add(new Tuple2<Integer, Row>(Integer.valueOf(row.get(partitionIDColumn).toString()),row));
                }
                return list;
            }
        }).partitionBy(new MyPartitioner(partitionSize)).map(new Function<Tuple2<Integer,Row>, Row>() {
            @Override
            public Row call(Tuple2<Integer, Row> tuple2) throws Exception {
                return tuple2._2;
            }
        });
        // Rows of an id arrive in the shuffle's fetch order, so each partition is sorted by time.
        return sourceRDD.mapPartitions(new FlatMapFunction<Iterator<Row>, Row>() {
            @Override
            public Iterable<Row> call(Iterator<Row> iterator) throws Exception {
                List<Row> rows=new ArrayList<Row>();
                while(iterator.hasNext())
                    rows.add(iterator.next());
                Collections.sort(rows, new Comparator<Row>() {
                    @Override
                    public int compare(Row a, Row b) {
                        // Collections.sort is stable, so rows with equal timestamps keep their
                        // fetch order.
                        return a.getTimestamp(timeColumn).compareTo(b.getTimestamp(timeColumn));
                    }
                });
                return rows;
            }
        },true);
    }

    //split by time range(with group)
    public DataFrame byTimeRangeWithGroup(DataFrame df, Long range, final int timeColumn, final int maxLength, final int idColumn) throws MyException {
        // range must be positive, and timeColumn and maxLength must not be negative; otherwise
        // MyException is thrown.
        if(range<=0||timeColumn<0||maxLength<0)
            throw new MyException("Illegal input value");
        JavaRDD<Row> sourceData=pretreatment(df,idColumn,timeColumn);
        // Sessions here never span two ids, because timeRange resets its state at each partition
        // and each partition holds one id.
        return timeRange(df,sourceData,range, timeColumn, maxLength);
    }

    //split by time range
    public DataFrame byTimeRange(DataFrame df, Long range, int timeColumn) throws MyException {
        // Caps each session at 10000 rows.
        return byTimeRange(df,range,timeColumn,10000);
    }

    //split by time range
    public DataFrame byTimeRange(DataFrame df, Long range, final int timeColumn, final int maxLength) throws MyException {
        if(range<=0||timeColumn<0||maxLength<0)
            throw new MyException("Illegal input value");
        // The input's partitions are used as they are, without sorting, so sessions follow the
        // rows' existing order and restart at each partition boundary.
        JavaRDD<Row> sourceData=df.javaRDD();
        return timeRange(df,sourceData,range, timeColumn, maxLength);
    }

    private DataFrame timeRange(DataFrame df,JavaRDD<Row> sourceData, final Long range, final int timeColumn, final int maxLength) throws MyException {
        // Grouped rows carry an extra partitionID column at the end, which is not copied.
        final int columnSize=df.columns().length;
        JavaRDD<Row> sessionRDD= sourceData.mapPartitions(new FlatMapFunction<Iterator<Row>, Row>() {
            @Override
            public Iterable<Row> call(Iterator<Row> iterator) throws Exception {
                // Session ID, previous time and length are reset for each partition.
                Long sessionID=0l;
                Timestamp preTime=null;
                long between;
                long sessionLen=0;
                List<Row> retList=new ArrayList<Row>();
                while(iterator.hasNext()){
                    Row curRow=iterator.next();
                    Timestamp curTime;
                    curTime=curRow.getTimestamp(timeColumn);
                    // The first row starts a session named by its own millisecond time; its gap is
                    // 0, so it takes the else branch with sessionLen 1.
                    if(null==preTime){
                        preTime=curTime;
                        sessionID=preTime.getTime();
                    }
                    between=(curTime.getTime() - preTime.getTime());
                    // The gap is measured to the previous row, not to the session start: with
                    // range 1000 and times 0, 500, 1200 and 2500 ms, the gaps are 0, 500, 700 and
                    // 1300, which gives session IDs 0, 0, 0 and 2500.
                    if(between>range){
                        sessionID=curTime.getTime();
                        sessionLen=1;
                    }else{
                        sessionLen+=1;
                        // Only rows that continue a session are checked, so a session may hold
                        // maxLength rows and the next row throws; with maxLength 0, the first row
                        // of each partition already throws inside the Spark task.
                        if(sessionLen>maxLength){
                            throw new MyException("session length more than the input max length");
                        }
                    }
                    preTime=curTime;
                    // The output row is the session ID followed by the input's columns in order.
                    List<Object> values=new ArrayList<Object>();
                    // The session ID is the start row's epoch milliseconds written as a string, so
                    // 2500 becomes "2500".
                    values.add(sessionID.toString());
                    for(int i=0;i<columnSize;i++){
                        values.add(curRow.get(i));
                    }
                    retList.add(RowFactory.create(values.toArray()));
                }
                return retList;
            }
        });
        //DataFrame
            String[] sourceCol=df.columns();
            List<String> columns=new ArrayList<>();
            // The column names follow the row layout: sessionID first, then the source names
            // shifted by one.
            columns.add(0,"sessionID");
            for(int i=0;i<sourceCol.length;i++){
                columns.add(i+1,sourceCol[i]);
            }
            DataFrame tempDF=createDataFrame(df.sqlContext(),sessionRDD,columns,df.schema());
            return tempDF;
    }

    /**
     * The sessionID column is a String; the others keep the types of the source schema.
     */
    private DataFrame createDataFrame(SQLContext sqlContext, JavaRDD<Row> rdd, List<String> columns, StructType source) {
        List<StructField> fields=new ArrayList<>();
        // Field i takes the type of source field i-1, which matches the one-column shift that
        // timeRange adds.
        fields.add(DataTypes.createStructField(columns.get(0), DataTypes.StringType, true));
        for(int i=1;i<columns.size();i++){
            fields.add(DataTypes.createStructField(columns.get(i), source.fields()[i-1].dataType(), true));
        }
        StructType schema = DataTypes.createStructType(fields);
        DataFrame resultDF = sqlContext.createDataFrame(rdd, schema);
        return resultDF;
    }

    //split by time difference
    public DataFrame timeDiff(DataFrame df, final int timeColumn, final int idColumn) throws MyException {
        // Only timeColumn is checked; idColumn must address an int column, because both
        // pretreatment and getInt below read it as one.
        if(timeColumn<0)
            throw new MyException("Illegal input value");
        JavaRDD<Row> sourceData=pretreatment(df,idColumn,timeColumn);
        //calculate time difference
        JavaRDD<Row> rdd=sourceData.mapPartitionsWithIndex(new Function2<Integer, Iterator<Row>, Iterator<Row>>() {
            @Override
            public Iterator<Row> call(Integer index, Iterator<Row> iterator) throws Exception {
                Timestamp preTime=null;
                List<Row> retList=new ArrayList<Row>();
                while(iterator.hasNext()){
                    Row curRow=iterator.next();
                    Timestamp curTime;
                    curTime=curRow.getTimestamp(timeColumn);
                    // The first row of each id is compared with itself and gets a gap of 0; for
                    // times 0, 300 and 1000 ms, the gaps are 0, 300 and 700.
                    if(null==preTime)
                        preTime=curRow.getTimestamp(timeColumn);
                    long between=(curTime.getTime() - preTime.getTime());
                    preTime=curTime;
                    // The id column is read as an Integer and the time column as a Timestamp, then the
                    // diff in milliseconds and the partition index are appended.
                    retList.add(RowFactory.create(curRow.getInt(idColumn), curTime,new Long(between),index));
                }
                return retList.iterator();
            }
        },true);
        //DataFrame
        String[] resultCol=new String[4];
            String[] sourceCol=df.columns();
            resultCol[0]=sourceCol[idColumn];
            resultCol[1]=sourceCol[timeColumn];
            resultCol[2]="diff";
            resultCol[3]="group";
        List<StructField> fields=new ArrayList<>();
        // These types must match the values built above: an Integer id, a Timestamp time, a Long
        // gap and an Integer partition index.
        fields.add(DataTypes.createStructField(resultCol[0], DataTypes.IntegerType, true));
        fields.add(DataTypes.createStructField(resultCol[1], DataTypes.TimestampType, true));
        fields.add(DataTypes.createStructField(resultCol[2], DataTypes.LongType, true));
        fields.add(DataTypes.createStructField(resultCol[3], DataTypes.IntegerType, true));
        StructType schema = DataTypes.createStructType(fields);
        DataFrame resultDF = df.sqlContext().createDataFrame(rdd, schema);
        return resultDF;
    }
}
