/*
 * Wraps path geometry behind two interchangeable implementations: Direct forwards each drawing
 * call to one android.graphics.Path, while Indirect records each call as a Segment object and
 * builds a native path only when resolve() is called. Recorded segments can be replayed, walked
 * through a Visitor, or mapped through a Matrix into new segments. A static factory field decides
 * which implementation create() hands out, starting with Direct. Both implementations hit-test
 * through pathContainsPoint, which scales the path onto an integer Region grid and checks the one
 * pixel under the point.
 */
package com.zenvitec.cm.share;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path.Direction;
import android.graphics.Path.FillType;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;

/**
 * Callers get instances from create(); the abstract methods mirror android.graphics.Path drawing
 * calls, so code can build geometry without knowing which implementation it holds.
 */
public abstract class Path {

	/**
	 * Geometry is kept as an ordered list of segments, and a new native path is built on each
	 * resolve(), so edits made to a returned native path never flow back into the list.
	 */
	public static class Indirect extends Path
    {
        /**
         * resolve(), accept() and get() all replay segments in insertion order; the field is not
         * final because transform(Matrix) swaps in a new list.
         */
        private ArrayList<Segment> list = new ArrayList<Segment>();
        /**
         * Segments carry no fill type, so it is held here and applied only when resolve() builds a
         * native path; reset() clears the segments but leaves this value unchanged.
         */
        private FillType fillType = FillType.WINDING;

        @Override public void reset() {
            list.clear();
        }

        @Override public void moveTo(float x, float y) {
            list.add(new Segment.MoveTo(x, y));
        }

        @Override public void lineTo(float x, float y) {
            list.add(new Segment.LineTo(x, y));
        }

        @Override public void cubicTo(float x1, float y1, float x2, float y2, float x, float y) {
            list.add(new Segment.CubicTo(x1, y1, x2, y2, x, y));
        }

        @Override public void quadTo(float x1, float y1, float x, float y) {
            list.add(new Segment.QuadTo(x1, y1, x, y));
        }

        @Override public void close() {
            list.add(new Segment.Close());
        }

        /**
         * Replays each segment's to() onto a fresh native path, then sets the fill type; e.g.
         * MoveTo(0,0), LineTo(10,0), Close yields a native path with those three operations. Each
         * call allocates a new path.
         */
        @Override public android.graphics.Path resolve() {
            android.graphics.Path apath = new android.graphics.Path();
            for (int i = 0, N = list.size(); i < N; ++i) {
                list.get(i).to(apath);
            }
            apath.setFillType(fillType);
            return apath;
        }

        /**
         * Rectangle-based segments hand the visitor their own RectF objects, so any change the
         * visitor makes to such a rect alters the stored segment.
         */
        @Override public void accept(Segment.Visitor visitor) {
            for (int i = 0, N = list.size(); i < N; ++i) {
                list.get(i).accept(visitor);
            }
        }

        @Override public int size() {
            return list.size();
        }

        @Override public Segment get(int index) {
            return list.get(index);
        }

        /**
         * Rebuilds the whole native path on every call just to measure it.
         */
        @Override public void computeBounds(RectF rect) {
            resolve().computeBounds(rect, false);
        }

        @Override public void setFillType(FillType ft) {
            fillType = ft;
        }

        @Override public FillType getFillType() {
            return fillType;
        }

        @Override public void addRoundRect(RectF r, float rx, float ry, Direction dir) {
            list.add(new Segment.RoundRect(r, rx, ry, dir));
        }

        @Override public void addCircle(float x, float y, float radius, Direction dir) {
            list.add(new Segment.Circle(x, y, radius, dir));
        }

        @Override public void addRect(RectF rect, Direction dir) {
            list.add(new Segment.Rect(rect, dir));
        }

        @Override public void addOval(RectF rect, Direction dir) {
            list.add(new Segment.Oval(rect, dir));
        }

        @Override public void addArc(RectF rect, float startAngle, float sweepAngle) {
            list.add(new Segment.Arc(rect, startAngle, sweepAngle));
        }

        /**
         * Appends the very Segment instances src holds, not copies, so a later change to a shared
         * segment's public fields shows in both paths; src's fill type is not carried over.
         */
        @Override public void addPath(Path src) {
            if (!(src instanceof Indirect)) {
                throw new Error("cannot add direct-path to indirect-path");
            }
            list.addAll(((Indirect)src).list);
        }

        /**
         * Resolves the path, has the paint turn its stroke (width, caps, joins) into a fill
         * outline, then hit-tests that outline.
         */
        @Override public boolean strokeContainsPoint(Paint paint, PointF p) {
            android.graphics.Path apath = resolve();
            android.graphics.Path fillPath = new android.graphics.Path();
            paint.getFillPath(apath, fillPath);
            return pathContainsPoint(fillPath, p);
        }

        @Override public boolean fillContainsPoint(PointF p) {
            return pathContainsPoint(resolve(), p);
        }

        /**
         * A Direct target receives the resolved, transformed native path; an Indirect target
         * receives a transformed copy of each segment.
         */
        @Override public void transform(Matrix matrix, Path dst) {
            if (dst instanceof Direct) {
                resolve().transform(matrix, ((Direct)dst).apath);
            } else if (dst instanceof Indirect) {
                Indirect d = (Indirect)dst;
                // Handled separately because clearing d.list here would empty this path's own list
                // before it is read.
                if (d == this) { transform(matrix); return; }
                // dst's old segments are discarded entirely, while dst keeps its own fill type.
                d.list.clear();
                for (int i = 0, N = list.size(); i < N; ++i) {
                    Segment seg = list.get(i);
                    d.list.add(seg.transform(matrix));
                }
            } else {
                throw new IllegalArgumentException("type mismatch");
            }
        }

        /**
         * The transformed list is built aside and swapped in only at the end, so if any segment's
         * transform throws, this path keeps its untransformed list.
         */
        @Override public void transform(Matrix matrix) {
            ArrayList<Segment> newlist = new ArrayList<Segment>();
            
            for (int i = 0, N = this.list.size(); i < N; ++i) {
                Segment seg = this.list.get(i);
                newlist.add(seg.transform(matrix));
            }
            this.list = newlist;
        }
    }

    /**
     * Every call goes straight to one native path, so resolve() returns that live object and
     * changes made through it show up here.
     */
    public static class Direct extends Path
    {
        private android.graphics.Path apath;
        
        /**
         * Wraps the given native path without copying it, so the caller and this wrapper edit the
         * same object.
         */
        @Deprecated public Direct(android.graphics.Path ap) {
            apath = ap;
        }

        /**
         * Used by DIRECT_FACTORY; starts from an empty native path.
         */
        Direct() {
            this(new android.graphics.Path());
        }

        @Override public void reset() {
            apath.reset();
        }

        @Override public void moveTo(float x, float y) {
            apath.moveTo(x, y);
        }

        @Override public void lineTo(float x, float y) {
            apath.lineTo(x, y);
        }

        @Override public void cubicTo(float x1, float y1, float x2, float y2, float x, float y) {
            apath.cubicTo(x1, y1, x2, y2, x, y);
        }

        @Override public void quadTo(float x1, float y1, float x, float y) {
            apath.quadTo(x1, y1, x, y);
        }

        @Override public void close() {
            apath.close();
        }

        @Override public android.graphics.Path resolve() {
            return apath;
        }

        /**
         * A native path exposes no segment list, so visiting throws here instead of replaying
         * segments.
         */
        @Override public void accept(Segment.Visitor visitor) {
            throw new Error("N/A");
        }

        /**
         * -1 is never returned by Indirect, whose size is zero or more, so it marks a path without
         * segment access.
         */
        @Override public int size() {
            return -1;
        }

        @Override public Segment get(int index) {
            throw new Error("N/A");
        }

        @Override public void computeBounds(RectF rect) {
            apath.computeBounds(rect, false);
        }

        @Override public void setFillType(FillType ft) {
            apath.setFillType(ft);
        }

        @Override public FillType getFillType() {
            return apath.getFillType();
        }

        @Override public void addRoundRect(RectF r, float rx, float ry, Direction dir) {
            apath.addRoundRect(r, rx, ry, dir);
        }

        @Override public void addCircle(float x, float y, float radius, Direction dir) {
            apath.addCircle(x, y, radius, dir);
        }

        @Override public void addRect(RectF rect, Direction dir) {
            apath.addRect(rect, dir);
        }

        @Override public void addOval(RectF rect, Direction dir) {
            apath.addOval(rect, dir);
        }

        @Override public void addArc(RectF rect, float startAngle, float sweepAngle) {
            apath.addArc(rect, startAngle, sweepAngle);
        }

        /**
         * src is resolved first, so an Indirect source is replayed into a temporary native path
         * before being appended.
         */
        @Override public void addPath(Path src) {
            apath.addPath(src.resolve());
        }

        /**
         * Same stroke test as Indirect, run on the live path without rebuilding it.
         */
        @Override public boolean strokeContainsPoint(Paint paint, PointF p) {
            android.graphics.Path fillPath = new android.graphics.Path();
            paint.getFillPath(apath, fillPath);
            return pathContainsPoint(fillPath, p);
        }

        @Override public boolean fillContainsPoint(PointF p) {
            return pathContainsPoint(apath, p);
        }

        /**
         * Only a Direct target is accepted, since a native path keeps no segments from which an
         * Indirect list could be rebuilt.
         */
        @Override public void transform(Matrix matrix, Path dst) {
            if (dst instanceof Direct) {
                apath.transform(matrix, ((Direct)dst).apath);
            } else {
                throw new IllegalArgumentException("type mismatch");
            }
        }

        @Override public void transform(Matrix matrix) {
            apath.transform(matrix);
        }
    }
    
    /**
     * One recorded drawing call: it can replay itself onto a native path with to(), report itself
     * to a Visitor with accept(), and produce a new transformed segment while leaving itself
     * unchanged.
     */
    public static interface Segment
    {
        /**
         * One callback per segment kind, so code can walk an Indirect path's geometry without
         * instanceof checks.
         */
        public static interface Visitor
        {
            void visitLineTo(float x, float y);
            void visitMoveTo(float x, float y);
            void visitClose();
            void visitCubicTo(float x1, float y1, float x2, float y2, float x, float y);
            void visitQuadTo(float x1, float y1, float x, float y);
            void visitRect(RectF rect, Direction dir);
            void visitOval(RectF rect, Direction dir);
            void visitCircle(float x, float y, float radius, Direction dir);
            void visitRoundRect(RectF rect, float rx, float ry, Direction dir);
            void visitArc(RectF rect, float startAngle, float sweepAngle);
        }
        
        void accept(Visitor visitor);
        void to(android.graphics.Path apath);

        // create transformed copy
        Segment transform(Matrix matrix);

        class LineTo implements Segment
        {
            public float x, y;
            LineTo(float x, float y) { this.x = x; this.y = y; }
            @Override public void accept(Visitor visitor) {
                visitor.visitLineTo(x, y);
            }
            @Override public void to(android.graphics.Path apath) {
                apath.lineTo(x, y);
            }
            /**
             * mapPoints rewrites the array in place as x,y pairs; the mapped endpoint goes into a
             * new segment.
             */
            @Override public Segment transform(Matrix matrix) {
                float[] pt = new float[] { x, y };
                matrix.mapPoints(pt);
                return new Segment.LineTo(pt[0], pt[1]);
            }
        }
        class MoveTo implements Segment
        {
            public float x, y;
            MoveTo(float x, float y) { this.x = x; this.y = y; }
            @Override public void accept(Visitor visitor) {
                visitor.visitMoveTo(x, y);
            }
            @Override public void to(android.graphics.Path apath) {
                apath.moveTo(x, y);
            }
            @Override public Segment transform(Matrix matrix) {
                float[] pt = new float[] { x, y };
                matrix.mapPoints(pt);
                return new Segment.MoveTo(pt[0], pt[1]);
            }
        }
        class Close implements Segment
        {
            @Override public void accept(Visitor visitor) {
                visitor.visitClose();
            }
            @Override public void to(android.graphics.Path apath) {
                apath.close();
            }
            /**
             * Close has no coordinates, so its transform is just a new Close.
             */
            @Override public Segment transform(Matrix matrix) {
                return new Segment.Close();
            }
        }
        class CubicTo implements Segment
        {
            public float x1, y1;
            public float x2, y2;
            public float x, y;
            CubicTo(float x1, float y1, float x2, float y2, float x, float y) {
                this.x1 = x1; this.y1 = y1;
                this.x2 = x2; this.y2 = y2;
                this.x = x; this.y = y;
            }

            @Override public void accept(Visitor visitor) {
                visitor.visitCubicTo(x1, y1, x2, y2, x, y);
            }
            @Override public void to(android.graphics.Path apath) {
                apath.cubicTo(x1, y1, x2, y2, x, y);
            }
            @Override public Segment transform(Matrix matrix) {
                // Both control points and the end point are mapped together, as three x,y pairs in
                // one array.
                float[] pt = new float[] { x1, y1, x2, y2, x, y };
                matrix.mapPoints(pt);
                return new Segment.CubicTo(pt[0], pt[1],
                                           pt[2], pt[3],
                                           pt[4], pt[5]);
            }
        }
        class QuadTo implements Segment
        {
            public float x1, y1;
            public float x, y;
            QuadTo(float x1, float y1, float x, float y) {
                this.x1 = x1; this.y1 = y1;
                this.x = x; this.y = y;
            }
            @Override public void accept(Visitor visitor) {
                visitor.visitQuadTo(x1, y1, x, y);
            }
            @Override public void to(android.graphics.Path apath) {
                apath.quadTo(x1, y1, x, y);
            }
            @Override public Segment transform(Matrix matrix) {
                // The control point and end point are mapped as two x,y pairs in one array.
                float[] pt = new float[] { x1, y1, x, y };
                matrix.mapPoints(pt);
                return new Segment.QuadTo(pt[0], pt[1],
                                          pt[2], pt[3]);
            }
        }
        class Rect implements Segment
        {
            public Direction dir;
            public RectF rect = new RectF();;
            /**
             * Copies r into this segment's own RectF, so later changes to the caller's rect do not
             * alter the segment.
             */
            Rect(RectF r, Direction dir) { this.rect.set(r); this.dir = dir; }
            @Override public void accept(Visitor visitor) {
                visitor.visitRect(rect, dir);
            }
            @Override public void to(android.graphics.Path apath) {
                apath.addRect(rect, dir);
            }
            /**
             * mapRect replaces r with the axis-aligned bounds of its mapped corners, so under
             * rotation the result is the enclosing box; e.g. scaling by 2 maps (0,0,10,5) to
             * (0,0,20,10).
             */
            @Override public Segment transform(Matrix matrix) {
                RectF r = new RectF(rect);
                matrix.mapRect(r);
                return new Segment.Rect(r, dir);
            }
        }
        class RoundRect implements Segment
        {
            public RectF rect = new RectF();;
            public float rx;
            public float ry;
            public Direction dir;
            RoundRect(RectF r, float rx, float ry, Direction dir) {
                // The rect is copied, as in Rect, so the caller may reuse r.
                this.rect.set(r);
                this.rx = rx; this.ry = ry; this.dir = dir;
            }
            @Override public void accept(Visitor visitor) {
                visitor.visitRoundRect(rect, rx, ry, dir);
            }
            @Override public void to(android.graphics.Path apath) {
                apath.addRoundRect(rect, rx, ry, dir);
            }
            @Override public Segment transform(Matrix matrix) {
                RectF r = new RectF(rect);
                matrix.mapRect(r);
                // TODO correct scale
                float scl = scaleX(matrix);
                // Both radii are multiplied by the same scaleX factor; e.g. a uniform scale of 2
                // turns rx=3, ry=4 into 6 and 8.
                return new Segment.RoundRect(r, rx*scl, ry*scl, dir);
            }
        }
        class Circle implements Segment
        {
            public float cx;
            public float cy;
            public float r;
            public Direction dir;
            Circle(float x, float y, float r, Direction dir) {
                this.cx = x; this.cy = y; this.r = r; this.dir = dir;
            }
            @Override public void accept(Visitor visitor) {
                visitor.visitCircle(cx, cy, r, dir);
            }
            @Override public void to(android.graphics.Path apath) {
                apath.addCircle(cx, cy, r, dir);
            }
            @Override public Segment transform(Matrix matrix) { throw new Error("not implemented"); }
        }
        class Oval implements Segment
        {
            public RectF rect = new RectF();;
            public Direction dir;
            /**
             * Copies r into this segment's own RectF.
             */
            Oval(RectF r, Direction dir) { this.rect.set(r); this.dir = dir; }
            @Override public void accept(Visitor visitor) {
                visitor.visitOval(rect, dir);
            }
            @Override public void to(android.graphics.Path apath) {
                apath.addOval(rect, dir);
            }
            @Override public Segment transform(Matrix matrix) { throw new Error("not implemented"); }
        }
        class Arc implements Segment
        {
            public RectF rect = new RectF();;
            public float startAngle;
            public float sweepAngle;
            /**
             * Copies r into this segment's own RectF; the angles are stored as given.
             */
            Arc(RectF r, float startAngle, float sweepAngle) {
                this.rect.set(r); this.startAngle = startAngle; this.sweepAngle = sweepAngle;
            }
            @Override public void accept(Visitor visitor) {
                visitor.visitArc(rect, startAngle, sweepAngle);
            }
            @Override public void to(android.graphics.Path apath) {
                apath.addArc(rect, startAngle, sweepAngle);
            }
            @Override public Segment transform(Matrix matrix) { throw new Error("not implemented"); }
        }
    }

    /**
     * Returns the first of the matrix's nine values, its horizontal scale entry; for a plain
     * setScale(2, 3) matrix that is 2.
     */
    private static float scaleX(Matrix matrix) {
        float[] arr = new float[9];
        matrix.getValues(arr);
        return arr[0];
    }

    /**
     * Lets the static create() switch implementations without callers naming Direct or Indirect.
     */
    abstract static class Factory {
        abstract Path create();
    }

    static final Factory DIRECT_FACTORY = new Factory() {
            @Override Path create() { return new Direct(); } };
    static final Factory INDIRECT_FACTORY = new Factory() {
            @Override Path create() { return new Indirect(); } };

    /**
     * Shared by every create() call in the process; changing it affects only paths created
     * afterwards, and existing paths keep their kind.
     */
    private static Factory factory = DIRECT_FACTORY;

    /**
     * Compares by identity with the shared constant, which is the only value setDirect(true)
     * stores.
     */
    public static boolean isDirect() { return factory == DIRECT_FACTORY; }
    public static void setDirect(boolean val) {
        factory = (val? DIRECT_FACTORY : INDIRECT_FACTORY);
    }

    public static Path create() { return factory.create(); }
	
    public abstract void reset();
    public abstract void moveTo(float x, float y);
    public abstract void lineTo(float x, float y);
    public abstract void cubicTo(float x1, float y1, float x2, float y2, float x, float y);
    public abstract void quadTo(float x1, float y1, float x, float y);
    public abstract void close();

	/**
	 * Direct returns its live native path; Indirect returns a newly built one on each call.
	 */
	public abstract android.graphics.Path resolve();

    public abstract void accept(Segment.Visitor visitor);
    /**
     * Segment count for Indirect; -1 for Direct, whose get() and accept() throw.
     */
    public abstract int size();
    public abstract Segment get(int i);

    public abstract void computeBounds(RectF bounds);
    public abstract void setFillType(FillType ft);
    public abstract FillType getFillType();
    public abstract void addRoundRect(RectF r, float rx, float ry, Direction dir);
    public abstract void addCircle(float x, float y, float radius, Direction dir);
    public abstract void addRect(RectF rect, Direction dir);
    public abstract void addOval(RectF rect, Direction dir);
    public abstract void addArc(RectF rect, float startAngle, float sweepAngle);
    public abstract void addPath(Path src);
    public abstract boolean strokeContainsPoint(Paint paint, PointF p);
    public abstract boolean fillContainsPoint(PointF p);

    /**
     * Writes the transformed geometry into dst: Direct accepts only a Direct target, Indirect
     * accepts either kind.
     */
    public abstract void transform(Matrix matrix, Path dst);
    // same instance
    public abstract void transform(Matrix matrix);
    
    // verify pt is on the path
    // align its size (width or height should be 2^15)
    // evaluate path
    public static boolean pathContainsPoint(android.graphics.Path apath, PointF pt) {
        // A point outside the bounding box cannot lie in the path, so that test comes first and
        // skips the scaling and region work.
        RectF rect = new RectF();
        apath.computeBounds(rect, false);
        if (!rect.contains(pt.x, pt.y)) { return false; }
        // maxval is the farthest any bound lies from zero on either axis; e.g. left -10, top 5,
        // right 100, bottom 50 give max(100, 50, 10, -5) = 100.
        float maxval = Math.max(rect.right,
                                Math.max(rect.bottom,
                                         Math.max(-rect.left,
                                                  -rect.top)));
        // [-32768.0, +32767.0]
        float scale = maxval > 32768 ? 32768 / maxval : (float)Math.floor(32768 / maxval);
        // scale brings maxval to about 32768: larger paths shrink by a fraction, smaller ones grow
        // by a whole factor, giving the integer Region grid finer resolution; maxval 100 gives
        // floor(327.68) = 327, and maxval 65536 gives 0.5.
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setScale(scale, scale);
        android.graphics.Path sapath = new android.graphics.Path();
        apath.transform(matrix, sapath);
        // The point is scaled the same way and floored to its grid cell; e.g. (20.5, 30) at scale
        // 327 becomes (6703, 9810).
        int x = (int)Math.floor(pt.x * scale), y = (int)Math.floor(pt.y * scale);
        // A 1x1 clip at that cell; setPath keeps only the part of the scaled path inside the clip
        // and returns true only if that part is non-empty, meaning the path covers the cell.
        Region rgn = new Region(x, y, x + 1, y + 1);
        return new Region().setPath(sapath, rgn);
    }

}
