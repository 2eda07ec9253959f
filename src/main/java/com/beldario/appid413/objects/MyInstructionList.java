/*
 * Java serialization calls writeReplace, which turns each instruction into a Step of primitive
 * fields and arrays, wrapped in a Steps object. On reading, Steps.readResolve rebuilds the
 * instructions and returns a new MyInstructionList, so the stream holds no GraphHopper objects.
 * The Parcelable side sends the same Steps through writeSerializable, and CREATOR gets the rebuilt
 * list back from readSerializable. Rebuilt instructions carry InstructionAnnotation.EMPTY,
 * whatever annotation the originals had.
 */
package com.beldario.appid413.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.graphhopper.util.FinishInstruction;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionAnnotation;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.graphhopper.util.RoundaboutInstruction;
import com.graphhopper.util.Translation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A copy of a route's instructions that can go into a saved-state Bundle. GraphHopper's classes are
 * not Serializable, so each instruction is written as plain values (sign, name, distance, time,
 * points, roundabout exit) and read back as an instruction of the same kind, without translation.
 * A Parcel would write any List element by element, so it is also Parcelable, which a Parcel
 * checks first.
 */
public class MyInstructionList extends InstructionList implements Serializable, Parcelable {

    public MyInstructionList(InstructionList instructions, Translation translation) {
        // The capacity is the source size, and addAll adds the source's instruction objects
        // themselves, not copies.
        super(instructions.size(), translation);
        addAll(instructions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeReplace returns a Steps object, and the cast holds because Steps implements
        // Serializable.
        dest.writeSerializable((Serializable) writeReplace());
    }

    public static final Creator<MyInstructionList> CREATOR = new Creator<MyInstructionList>() {
        @Override
        public MyInstructionList createFromParcel(Parcel in) {
            // readSerializable reads Steps, whose readResolve puts a MyInstructionList in its
            // place, so this cast succeeds.
            return (MyInstructionList) in.readSerializable();
        }

        @Override
        public MyInstructionList[] newArray(int size) {
            return new MyInstructionList[size];
        }
    };

    /**
     * ObjectOutputStream looks up this private method reflectively and writes its result instead
     * of this object, so the list's own fields are never serialized.
     */
    private Object writeReplace() {
        ArrayList<Step> steps = new ArrayList<>();
        for (Instruction instruction : this) {
            steps.add(new Step(instruction));
        }
        return new Steps(steps);
    }

    private static class Steps implements Serializable {
        private final ArrayList<Step> steps;

        Steps(ArrayList<Step> steps) {
            this.steps = steps;
        }

        /**
         * Called after Steps is read. Its result replaces the Steps instance in the deserialized
         * graph.
         */
        private Object readResolve() {
            InstructionList list = new InstructionList(steps.size(), null);
            for (Step step : steps) {
                list.add(step.toInstruction());
            }
            // The constructor copies the rebuilt instructions into the serializable subclass.
            return new MyInstructionList(list, null);
        }
    }

    private static class Step implements Serializable {
        private final int sign;
        private final String name;
        private final double distance;
        private final long time;
        /**
         * Parallel arrays of equal length, where index i is point i. Elevation is not kept, and
         * points are rebuilt as 2D.
         */
        private final double[] latitudes;
        private final double[] longitudes;
        /**
         * Exit number of a left roundabout; 0 otherwise.
         */
        private final int exitNumber;

        Step(Instruction instruction) {
            sign = instruction.getSign();
            name = instruction.getName();
            distance = instruction.getDistance();
            time = instruction.getTime();
            PointList points = instruction.getPoints();
            latitudes = new double[points.size()];
            longitudes = new double[points.size()];
            for (int i = 0; i < points.size(); i++) {
                latitudes[i] = points.getLatitude(i);
                longitudes[i] = points.getLongitude(i);
            }
            // Only an exited roundabout keeps its exit number: one left at exit 2 stores 2, while
            // an unexited roundabout or any other instruction stores 0.
            boolean exited = instruction instanceof RoundaboutInstruction && ((RoundaboutInstruction) instruction).isExited();
            exitNumber = exited ? ((RoundaboutInstruction) instruction).getExitNumber() : 0;
        }

        Instruction toInstruction() {
            PointList points = new PointList(latitudes.length, false);
            for (int i = 0; i < latitudes.length; i++) {
                points.add(latitudes[i], longitudes[i]);
            }
            Instruction instruction;
            // A FINISH step with no points falls through to the plain Instruction branch, still
            // with sign FINISH.
            if (sign == Instruction.FINISH && latitudes.length > 0) {
                instruction = new FinishInstruction(name, points, 0);
            } else if (sign == Instruction.USE_ROUNDABOUT) {
                RoundaboutInstruction roundabout = new RoundaboutInstruction(sign, name, InstructionAnnotation.EMPTY, points);
                // Exit 0 leaves the roundabout unexited, which matches how the Step constructor
                // stored it.
                if (exitNumber > 0) {
                    roundabout.setExitNumber(exitNumber).setExited();
                }
                instruction = roundabout;
            } else {
                instruction = new Instruction(sign, name, InstructionAnnotation.EMPTY, points);
            }
            // Distance and time are set after the branch so every kind of instruction gets them
            // back. The setters return the instruction, which allows the chain.
            instruction.setDistance(distance).setTime(time);
            return instruction;
        }
    }
}
