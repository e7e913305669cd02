/*
 * Fits a piecewise cubic through sample points, then evaluates or integrates it. The constructor
 * copies the points, sets up and solves a tridiagonal system for the quadratic coefficients m_c,
 * and derives m_b and m_d for each interval. evaluate starts its interval search from the interval
 * found by the previous call. integrate adds up the exact integral of each cubic piece.
 */
package it.up.core.math;

public class CubicSpline
{
	public CubicSpline(double[] dX, double[] dF)
	{
		m_bIsUniform = true;
		m_last_interval = 0;
		m_n = dX.length;
		
		// With fewer than three points or mismatched lengths the constructor only prints a message
		// and allocates no arrays.
		if (m_n < 3) {
			System.out.println("not enough points to build spline, m_n=" + m_n);
		}
		else if (m_n != dF.length) {
			System.out.println("not same number of m_x and m_f(m_x)");
		} else {
			m_x = new double[m_n];
			m_f = new double[m_n];
			m_b = new double[m_n];
			m_c = new double[m_n];
			m_d = new double[m_n];
			
			int i;
			
			for (i=0; i<m_n; ++i) {
				m_x[i] = dX[i];
				m_f[i] = dF[i];
			}
			
			// Until the solve, m_b holds interval widths and m_c holds divided differences (slopes
			// between neighbouring points).
			m_b[0] = m_x[1] - m_x[0];
			m_c[0] = (m_f[1] - m_f[0]) / m_b[0];
			if (m_n == 2) {
				m_b[0] = m_c[0];
				m_c[0] = 0;
				m_d[0] = 0;
				m_b[1] = m_b[0];
				m_c[1] = 0;
				return;
			}
			
			m_d[0] = 2 * m_b[0];
			for (i=1; i<m_n-1; ++i) {
				m_b[i] = m_x[i+1] - m_x[i];
				// One width differing from the first by more than 1e-5 relative clears the flag;
				// widths 1.0 and 1.00002 differ by 2e-5.
				if ((Math.abs(m_b[i] - m_b[0]) / m_b[0]) > 1e-5) { m_bIsUniform = false; }
				m_c[i] = (m_f[i+1] - m_f[i]) / m_b[i];
				m_d[i] = 2 * (m_b[i] + m_b[i-1]);
			}

			m_d[(m_n-1)] = 2 * m_b[(m_n-2)];
	
			// Estimates end slopes from the first points' divided differences, with a fourth-point
			// correction when n > 3.
			double p = m_c[0] - m_b[0] * (m_c[1] - m_c[0]) / (m_b[0] + m_b[1]);
			if (m_n > 3) p = p + m_b[0] * ((m_b[0] + m_b[1]) * (m_c[2] - m_c[1]) / (m_b[1] + m_b[2])  - m_c[1] + m_c[0]) / (m_x[3] - m_x[0]);
			double fp1 = p;
	
			p = m_c[m_n-2] + m_b[m_n-2] * (m_c[m_n-2] - m_c[m_n-3]) / (m_b[m_n-3] + m_b[m_n-2]);
			if (m_n > 3) p += m_b[m_n-2] * (m_c[m_n-2] - m_c[m_n-3] - (m_b[m_n-3] + m_b[m_n-2]) * (m_c[m_n-3] - m_c[m_n-4]) / (m_b[m_n-3] + m_b[m_n-4])) / (m_x[m_n-1] - m_x[m_n-4]);
			double fpn = p;
	
			// The right-hand side becomes three times the slope differences; walking backwards
			// uses each m_c[i-1] before it is overwritten.
			m_c[m_n-1] = 3 * (fpn - m_c[m_n-2]);
			for (i = (m_n-2); i > 0; i--)
				m_c[i] = 3 * (m_c[i] - m_c[i-1]);
			m_c[0] = 3 * (m_c[0] - fp1);
	
			// Forward elimination on the tridiagonal system, with diagonal m_d and off-diagonal
			// m_b.
			for (int k = 1; k < m_n; k++) {
				p = m_b[k-1] / m_d[k-1];
				m_d[k] = m_d[k] - m_b[k-1] * p;
				m_c[k] = m_c[k] - m_c[k-1] * p;
			}
	
			m_c[m_n-1] = m_c[m_n-1] / m_d[m_n-1];
			for (int k = m_n-2; k >=0; --k) m_c[k] = (m_c[k] - m_b[k] * m_c[k+1]) / m_d[k];
			double h = m_x[1] - m_x[0];
			for (i = 0; i < (m_n-1); i++) {
				h = m_x[i+1] - m_x[i];
				// Each piece gets cubic and linear coefficients so it meets m_f at both ends.
				m_d[i] = (m_c[i+1] - m_c[i]) / (3 * h);
				m_b[i] = (m_f[i+1] - m_f[i]) / h - (m_c[i] + m_d[i]*h) * h;
			}
			// The slope at the last point is the derivative of the last piece at its right end.
			m_b[(m_n-1)] = m_b[(m_n-2)] + (2*m_c[(m_n-2)] + 3*h*m_d[(m_n-2)]) * h;
		} 
	}
	
	public double evaluate(double dX)
	{
		double dReturn;
		int interval;

		if (m_n <= 1) { System.out.println("not enough points to compute value"); dReturn=0; }
		else {
			interval = m_last_interval;
			// Outside the sampled range the result is 0.
			if (dX < m_x[0]) dReturn=0;
			else if (dX > m_x[(m_n-1)]) dReturn=0;
			else {
				// For x = {0,1,2,3}, cached interval 0 and dX = 1.5, the upward loop stops at
				// interval 1.
				if (dX > m_x[(m_n-2)])
					interval = m_n-2;
				else if (dX < m_x[interval])
					for (int j=interval; dX < m_x[j]; j--) interval = j-1;
				else
					for (int j=interval; j < m_n; j++)
						if (dX >= m_x[j])
							interval = j;
						else break;
						
				m_last_interval = interval;
				double s = dX - m_x[interval];
				dReturn = m_f[interval] + (m_b[interval] + (m_c[interval] + m_d[interval] * s) * s) * s;
			}
		}
		return dReturn;
	}
	
	public double integrate()
	{
		// Fewer than three points always integrate to 0.
		if (m_n<3) {
			return 0;
		}
		
		if (m_bIsUniform) {
			//
			// uniform subintervals
			//
			double suma = 0;
			double sumb = 0;
			double sumc = 0;
			double sumd = 0;
			
			for (int i=0; i<m_n-1; ++i) {
				suma += m_d[i];
				sumb += m_c[i];
				sumc += m_b[i];
				sumd += m_f[i];
			}
			double h = m_x[1] - m_x[0];
			// Equal widths let h factor out, so summed coefficients suffice.
			return ((sumc/2 + (sumb/3 + h*suma/4)*h)*h + sumd) * h;
		} 
		else {
			//
			// non-uniform subintervals
			//
			double dReturn = 0;
			double h;

			for (int i=0; i < m_n-1; ++i) {
				h = m_x[i+1] - m_x[i];
				dReturn += (m_f[i] + (m_b[i]/2 + (m_c[i]/3 + m_d[i]*h/4)*h)*h)*h;
			}
			
			return dReturn;
		}
	}
	
	private int m_last_interval; /* cache last accessed interval for speedup */
	private int m_n;			 /* number of data points. */
	private double[] m_x;		 /* abcissae coordinates */
	private double[] m_f;		 /* ordinates at each abciss */
	private double[] m_b;
	private double[] m_c;		 /* coefficients, spline is m_f[i] + m_b[i]*dx + m_c[i]*dx^2 + m_d[i]*dx^3 */
	private double[] m_d;
	private boolean m_bIsUniform;
}
