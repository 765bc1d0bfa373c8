/*
 * Stand-in for the table adapter wrapper library, which no registry here serves. It keeps the
 * models that the app sets and makes each cell of the table through the subclass's inflate method
 * and the cell's binder; com.inqbarna.tablefixheaders.TableFixHeaders lays the cells out.
 */
package miguelbcr.ui.tableFixHeadesWrapper;

import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class TableFixHeaderAdapter<TFirstHeaderModel,
        TFirstHeaderView extends View & TableFixHeaderAdapter.FirstHeaderBinder<TFirstHeaderModel>,
        THeaderModel,
        THeaderView extends View & TableFixHeaderAdapter.HeaderBinder<THeaderModel>,
        TBodyModel,
        TFirstBodyView extends View & TableFixHeaderAdapter.FirstBodyBinder<TBodyModel>,
        TBodyView extends View & TableFixHeaderAdapter.BodyBinder<TBodyModel>,
        TSectionView extends View & TableFixHeaderAdapter.SectionBinder<TBodyModel>> {

    private TFirstHeaderModel mFirstHeader;
    private List<THeaderModel> mHeader = Collections.emptyList();
    private List<TBodyModel> mFirstBody = Collections.emptyList();
    private List<TBodyModel> mBody = Collections.emptyList();
    private List<TBodyModel> mSection = Collections.emptyList();

    public TableFixHeaderAdapter(Context context) {
    }

    public void setFirstHeader(TFirstHeaderModel firstHeader) {
        mFirstHeader = firstHeader;
    }

    public void setHeader(List<THeaderModel> header) {
        mHeader = header;
    }

    public void setFirstBody(List<TBodyModel> firstBody) {
        mFirstBody = firstBody;
    }

    public void setBody(List<TBodyModel> body) {
        mBody = body;
    }

    public void setSection(List<TBodyModel> section) {
        mSection = section;
    }

    protected abstract TFirstHeaderView inflateFirstHeader();

    protected abstract THeaderView inflateHeader();

    protected abstract TFirstBodyView inflateFirstBody();

    protected abstract TBodyView inflateBody();

    protected abstract TSectionView inflateSection();

    /** One width per column, the first column's first. */
    protected abstract List<Integer> getHeaderWidths();

    protected abstract int getHeaderHeight();

    protected abstract int getBodyHeight();

    protected abstract int getSectionHeight();

    protected abstract boolean isSection(List<TBodyModel> rowModels, int row);

    /** Rows below the header row. */
    public int getRowCount() {
        return mBody.size();
    }

    /** Columns right of the first column. */
    public int getColumnCount() {
        return mHeader.size();
    }

    public boolean isSectionRow(int row) {
        return row >= 0 && isSection(mBody, row);
    }

    /** Column -1 is the first column. */
    public int getWidth(int column) {
        return getHeaderWidths().get(column + 1);
    }

    /** Row -1 is the header row. */
    public int getHeight(int row) {
        if (row < 0)
            return getHeaderHeight();
        return isSectionRow(row) ? getSectionHeight() : getBodyHeight();
    }

    /**
     * Makes and binds the cell at row and column, -1 standing for the header row and the first
     * column. A section row is one cell, asked for at column -1.
     */
    public View getCell(int row, int column) {
        if (row < 0 && column < 0) {
            TFirstHeaderView view = inflateFirstHeader();
            view.bindFirstHeader(mFirstHeader);
            return view;
        }
        if (row < 0) {
            THeaderView view = inflateHeader();
            view.bindHeader(mHeader.get(column), column);
            return view;
        }
        if (isSectionRow(row)) {
            TSectionView view = inflateSection();
            view.bindSection(mSection.get(row), row, row);
            return view;
        }
        if (column < 0) {
            TFirstBodyView view = inflateFirstBody();
            view.bindFirstBody(mFirstBody.get(row), row);
            return view;
        }
        TBodyView view = inflateBody();
        view.bindBody(mBody.get(row), row, column);
        return view;
    }

    public interface FirstHeaderBinder<T> {
        void bindFirstHeader(T headerModel);
    }

    public interface HeaderBinder<T> {
        void bindHeader(T headerModel, int headerPosition);
    }

    public interface FirstBodyBinder<T> {
        void bindFirstBody(T rowModel, int sectionPosition);
    }

    /** Gets the whole row's model and the body column's index. */
    public interface BodyBinder<T> {
        void bindBody(T itemModel, int sectionPosition, int itemPosition);
    }

    public interface SectionBinder<T> {
        void bindSection(T rowModel, int sectionPosition, int rowPosition);
    }
}
